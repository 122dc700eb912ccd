/*
 * Keeps user-added services as a JSON array string in private shared preferences, beside a set of
 * built-in ids the user has hidden. Every change reads the whole list through getAll, edits it in
 * memory and writes it all back through save, so no list is cached between calls. Names and URLs
 * are checked, and URLs normalized, before any add or update. replaceBuiltIn joins hiding a
 * built-in with adding a custom entry.
 */
package com.daldeto.urltest

import android.content.Context
import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CustomServiceStore {
    private const val PREFS = "custom_services"
    private const val KEY_ITEMS = "items"
    private const val KEY_HIDDEN_BUILT_INS = "hidden_built_ins"

    fun hiddenBuiltIns(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copies the stored set, because the instance getStringSet returns must not be modified in
        // place, and hideBuiltIn adds to the result.
        return prefs.getStringSet(KEY_HIDDEN_BUILT_INS, emptySet())?.toSet() ?: emptySet()
    }

    fun hideBuiltIn(context: Context, id: String) {
        val next = hiddenBuiltIns(context).toMutableSet().apply { add(id) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_HIDDEN_BUILT_INS, next)
            .apply()
    }

    fun restoreBuiltIns(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ITEMS)
            .remove(KEY_HIDDEN_BUILT_INS)
            .apply()
        // Also clears a second preferences file named custom_service, separate from PREFS.
        context.getSharedPreferences("custom_service", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun replaceBuiltIn(context: Context, builtInId: String, name: String, url: String): Boolean {
        if (name.isBlank() || !isValidUrl(url)) return false
        // Hides first, then adds; add repeats the same checks, which have already passed, so it
        // cannot fail here.
        hideBuiltIn(context, builtInId)
        add(context, name, url)
        return true
    }

    fun getAll(context: Context): List<CustomService> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        val result = mutableListOf<CustomService>()
        // A parse failure or a missing field turns the whole result into an empty list, not the
        // items read so far.
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                result.add(
                    CustomService(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        url = item.getString("url")
                    )
                )
            }
        } catch (_: Throwable) {
            return emptyList()
        }
        return result
    }

    fun add(context: Context, name: String, url: String): CustomService? {
        if (name.isBlank() || !isValidUrl(url)) return null

        val service = CustomService(
            id = UUID.randomUUID().toString().take(8),
            name = name.trim(),
            url = normalizeUrl(url)
        )

        val next = getAll(context).toMutableList().apply { add(service) }
        save(context, next)
        return service
    }

    fun update(context: Context, id: String, name: String, url: String): Boolean {
        if (name.isBlank() || !isValidUrl(url)) return false
        // An unknown id leaves every entry unchanged, yet the list is still rewritten and true is
        // returned.
        val next = getAll(context).map { service ->
            if (service.id == id) {
                service.copy(name = name.trim(), url = normalizeUrl(url))
            } else {
                service
            }
        }
        save(context, next)
        return true
    }

    fun remove(context: Context, id: String) {
        // Removing an absent id writes back the same list.
        val next = getAll(context).filter { it.id != id }
        save(context, next)
    }

    private fun save(context: Context, services: List<CustomService>) {
        val array = JSONArray()
        services.forEach { service ->
            array.put(
                JSONObject()
                    .put("id", service.id)
                    .put("name", service.name)
                    .put("url", service.url)
            )
        }

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    fun isValidUrl(value: String): Boolean {
        return try {
            val uri = Uri.parse(normalizeUrl(value))
            (uri.scheme == "https" || uri.scheme == "http") && !uri.host.isNullOrBlank()
        } catch (_: Throwable) {
            false
        }
    }

    fun normalizeUrl(value: String): String {
        val trimmed = value.trim()
        return when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            // Another scheme stays as it is, so isValidUrl refuses it rather than reading "https://ftp://...".
            "://" in trimmed -> trimmed
            else -> "https://$trimmed"
        }
    }
}
