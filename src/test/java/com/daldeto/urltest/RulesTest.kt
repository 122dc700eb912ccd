/*
 * Checks the store's URL rules and its reading of malformed data, AppNetworkChecker's host
 * candidates, and the status text of AppNetworkResult.
 */
package com.daldeto.urltest

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun storeKeepsHttpRefusesEmptyUrlAndReadsMalformedListAsEmpty() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("http://127.0.0.1:8080/", CustomServiceStore.normalizeUrl(" http://127.0.0.1:8080/ "))
        assertFalse(CustomServiceStore.isValidUrl(" "))
        // The stored item has no url, and the whole list then reads as empty.
        context.getSharedPreferences("custom_services", Context.MODE_PRIVATE).edit()
            .putString("items", """[{"id":"1","name":"Пример"}]""").apply()
        assertEquals(emptyList<CustomService>(), CustomServiceStore.getAll(context))
    }

    @Test
    fun candidatesAreKnownHostsOrGuessedNames() {
        // A known package gives fixed hosts with false; other names give .com and .ru guesses with
        // true.
        assertEquals(listOf("telegram.org", "api.telegram.org", "t.me") to false,
            AppNetworkChecker.serviceCandidates("org.telegram.messenger", "Notes"))
        assertEquals(listOf("notes.com", "notes.ru") to true, AppNetworkChecker.serviceCandidates("com.example.notes", "Notes"))
        assertEquals(listOf("example.com", "example.ru", "myapp.com", "myapp.ru") to true,
            AppNetworkChecker.serviceCandidates("com.example.app.ab", "My App!"))
        assertEquals(listOf("notes.com", "notes.ru") to true, AppNetworkChecker.serviceCandidates("ru.notes", "Заметки"))
        // With no candidates, hosts stay empty and the status carries the guess mark.
        val none = runBlocking { AppNetworkChecker.check("com.ab.android") }
        assertEquals(emptyList<String>() to "≈ НЕТ ДОСТУПА", none.hosts to none.statusText)
    }

    @Test
    fun statusTextCountsAnsweringHostsAndMarksGuesses() {
        val hosts = listOf("a.com", "b.com", "c.com")
        // Two of three hosts answered in 120 ms; a guess with no time shows ≈ OK.
        assertEquals("120 ms (2/3)", AppNetworkResult("p", "P", hosts, hosts.take(2), 120, false).statusText)
        assertEquals("≈ OK (1/3)", AppNetworkResult("p", "P", hosts, hosts.take(1), null, true).statusText)
    }
}
