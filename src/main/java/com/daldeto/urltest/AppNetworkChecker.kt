/*
 * Probes whether the network services behind an Android app package can be reached over HTTPS, and
 * how quickly. serviceCandidates picks the hosts, either from the fixed profiles table or, for
 * unknown packages, from names guessed out of the package name and app label. check passes each
 * host to checkHost at the same time, then gathers which hosts answered and their average latency
 * into an AppNetworkResult. The isEstimated flag in that result records whether the hosts were
 * guessed rather than taken from the table.
 */
package com.daldeto.urltest

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

object AppNetworkChecker {

    /**
     * Maps package names to the hostnames to probe for that app, and several packages share the
     * same list.
     */
    private val profiles: Map<String, List<String>> = mapOf(
        "org.telegram.messenger" to listOf("telegram.org", "api.telegram.org", "t.me"),
        "org.telegram.messenger.web" to listOf("telegram.org", "api.telegram.org", "t.me"),
        "org.thunderdog.challegram" to listOf("telegram.org", "api.telegram.org", "t.me"),

        "com.google.android.youtube" to listOf("youtube.com", "youtubei.googleapis.com", "googlevideo.com"),

        "com.instagram.android" to listOf("instagram.com", "i.instagram.com", "cdninstagram.com"),

        "com.whatsapp" to listOf("whatsapp.com", "web.whatsapp.com", "mmg.whatsapp.net"),

        "com.discord" to listOf("discord.com", "gateway.discord.gg", "cdn.discordapp.com"),

        "com.zhiliaoapp.musically" to listOf("tiktok.com", "www.tiktok.com", "tiktokcdn.com"),
        "com.ss.android.ugc.trill" to listOf("tiktok.com", "www.tiktok.com", "tiktokcdn.com"),

        "com.spotify.music" to listOf("spotify.com", "api.spotify.com", "audio-ak-spotify-com.akamaized.net"),

        "com.twitter.android" to listOf("x.com", "api.x.com", "pbs.twimg.com"),
        "com.twitter.android.lite" to listOf("x.com", "api.x.com", "pbs.twimg.com"),

        "com.openai.chatgpt" to listOf("chatgpt.com", "api.openai.com", "oaistatic.com"),

        "com.valvesoftware.android.steam.community" to listOf("store.steampowered.com", "steamcommunity.com"),

        "com.google.android.gm" to listOf("google.com", "mail.google.com", "gmail.com"),
        "com.google.android.apps.maps" to listOf("google.com", "maps.google.com", "maps.googleapis.com"),

        "com.viber.voip" to listOf("viber.com", "media.cdn.viber.com"),

        "com.snapchat.android" to listOf("snapchat.com", "app.snapchat.com", "sc-cdn.net"),

        "com.reddit.frontpage" to listOf("reddit.com", "www.reddit.com", "v.redd.it"),

        "com.facebook.katana" to listOf("facebook.com", "graph.facebook.com", "fbcdn.net"),
        "com.facebook.orca" to listOf("facebook.com", "graph.facebook.com", "fbcdn.net"),
        "com.google.android.apps.messaging" to listOf("messages.google.com", "google.com"),

        "com.linkedin.android" to listOf("linkedin.com", "licdn.com"),
        "com.pinterest" to listOf("pinterest.com", "i.pinimg.com"),
        "com.tumblr" to listOf("tumblr.com", "www.tumblr.com"),

        "com.skype.raider" to listOf("skype.com", "login.skype.com"),
        "com.microsoft.teams" to listOf("teams.microsoft.com", "microsoft.com"),
        "com.microsoft.office.outlook" to listOf("outlook.com", "office.com", "microsoft.com"),

        "com.amazon.mShop.android.shopping" to listOf("amazon.com", "amazonaws.com"),
        "com.ebay.mobile" to listOf("ebay.com", "ebaystatic.com"),
        "com.netflix.mediaclient" to listOf("netflix.com", "nflxvideo.net", "nflximg.net"),

        "com.google.android.apps.photos" to listOf("photos.google.com", "google.com"),
        "com.google.android.googlequicksearchbox" to listOf("google.com", "gstatic.com"),

        "com.yandex.browser" to listOf("yandex.ru", "yandex.net", "yastatic.net"),
        "ru.yandex.searchplugin" to listOf("yandex.ru", "yandex.net", "yastatic.net"),

        "ru.vk.android" to listOf("vk.com", "userapi.com", "vkuser.net"),
        "com.vkontakte.android" to listOf("vk.com", "userapi.com", "vkuser.net"),

        "com.ok.android" to listOf("ok.ru", "odnoklassniki.ru"),

        "ru.mail.mailapp" to listOf("mail.ru", "imgsmail.ru"),

        "ru.ozon.app.android" to listOf("ozon.ru", "ozonusercontent.com"),
        "ru.wildberries" to listOf("wildberries.ru", "wb.ru"),
        "com.wildberries.wb" to listOf("wildberries.ru", "wb.ru"),

        "ru.tinkoff.android" to listOf("tbank.ru", "tinkoff.ru"),
        "com.idamob.tinkoff.android" to listOf("tbank.ru", "tinkoff.ru"),
        "ru.sberbankmobile" to listOf("sberbank.ru", "sber.ru"),
        "com.avito.android" to listOf("avito.ru", "avito.st"),

        "com.duolingo" to listOf("duolingo.com", "duolingo.cn"),
        "com.ubercab" to listOf("uber.com", "uber-assets.com"),
        "com.grabtaxi.passenger" to listOf("grab.com", "grabtaxi.com"),
        "com.alibaba.aliexpresshd" to listOf("aliexpress.com", "alicdn.com"),
        "com.notion.id" to listOf("notion.so"),
        "com.github.android" to listOf("github.com", "api.github.com"),
        "ru.rutube.app" to listOf("rutube.ru"),
        "ru.kinopoisk" to listOf("kinopoisk.ru"),
        "com.cloudflare.onedotonedotonedotone" to listOf("cloudflare-dns.com", "one.one.one.one"),
    )

    /**
     * Returns the hosts paired with a flag that is true only when they were guessed. It returns an
     * empty list when the package is unknown and no usable name can be guessed.
     */
    fun serviceCandidates(packageName: String, appLabel: String = ""): Pair<List<String>, Boolean> {
        val known = profiles[packageName]
        return if (known != null) Pair(known.distinct(), false)
        else Pair(guessHosts(packageName, appLabel).distinct(), true)
    }

    /**
     * The host probes are started with async inside this withContext scope, so they run at the
     * same time and awaitAll waits for all of them.
     */
    suspend fun check(packageName: String, appLabel: String = ""): AppNetworkResult =
        withContext(Dispatchers.IO) {
            val (candidates, heuristic) = serviceCandidates(packageName, appLabel)
            // A blank label falls back to the package name for display.
            val label = appLabel.ifBlank { packageName }

            if (candidates.isEmpty()) {
                // With no candidates, nothing is probed and averageLatencyMs stays null.
                return@withContext AppNetworkResult(packageName, label, emptyList(), emptyList(), null, heuristic)
            }

            // map and awaitAll keep the order of candidates, so each Triple lines up with its
            // host.
            val results = candidates.map { host ->
                async {
                    val (ok, ms) = checkHost(host)
                    Triple(host, ok, ms)
                }
            }.awaitAll()

            val active = results.filter { it.second }.map { it.first }
            // Only hosts that succeeded carry a time, so failures are left out of the average. For
            // example, times of 120 and 245 ms average to 182.5, which toLong truncates to 182.
            val times = results.mapNotNull { it.third }
            val avg = if (times.isNotEmpty()) times.average().toLong() else null

            AppNetworkResult(
                packageName = packageName,
                appLabel = label,
                hosts = candidates,
                availableHosts = active,
                averageLatencyMs = avg,
                isEstimated = heuristic,
            )
        }

    /**
     * Any HTTP status, including 4xx or 5xx, counts as reachable, because only an exception marks
     * a host as failed. The time measured covers DNS lookup, connect, TLS and any redirects up to
     * the status line.
     */
    private suspend fun checkHost(host: String): Pair<Boolean, Long?> =
        withContext(Dispatchers.IO) {
            val start = System.nanoTime()
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://$host/")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Each phase has its own limit, so one failing host can take about 2.5 s to
                    // connect plus 2.5 s to read.
                    connectTimeout = 2500
                    readTimeout = 2500
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                    setRequestProperty("Connection", "close")
                    setRequestProperty("Accept", "*/*")
                    // Asks the server for only the first byte of the body, and together with
                    // Connection: close this keeps each probe small.
                    setRequestProperty("Range", "bytes=0-0")
                }
                // Reading responseCode is what actually sends the request and waits for the status
                // line, and its value is not used.
                conn.responseCode
                // nanoTime is monotonic, and integer division truncates, so 182_700_000 ns becomes
                // 182 ms.
                val ms = (System.nanoTime() - start) / 1_000_000
                Pair(true, ms)
            } catch (e: Throwable) {
                // Any failure, such as a DNS error, timeout, TLS error or a host that gives an
                // invalid URL, yields false with no time.
                Pair(false, null)
            } finally {
                try {
                    // Errors from disconnect are ignored so they cannot replace the result already
                    // chosen.
                    conn?.disconnect()
                } catch (e: Exception) {
                }
            }
        }

    // Guesses "<name>.com" / "<name>.ru" hosts from the package name's last meaningful segment and from the app label.
    private fun guessHosts(packageName: String, appLabel: String): List<String> {
        // Takes the last package segment longer than two characters that is not a generic word.
        // For example, "com.example.notes" gives "notes".
        val fromPkg = packageName.split(".")
            .filter { it.length > 2 && it !in setOf("com", "ru", "org", "net", "app", "android", "apps") }
            .lastOrNull()?.lowercase()

        // Strips everything except a-z and 0-9 after lowercasing. "My Notes!" becomes "mynotes",
        // while a label in a non-Latin script becomes empty and is dropped by the length check.
        val fromLabel = appLabel.trim().lowercase()
            .replace(Regex("[^a-z0-9]"), "")
            .takeIf { it.length > 2 }

        val result = mutableListOf<String>()
        // For the example above this yields notes.com, notes.ru, mynotes.com and mynotes.ru. When
        // both parts are equal, distinct keeps only one pair.
        listOfNotNull(fromPkg, fromLabel).distinct().forEach { part ->
            result += "$part.com"
            result += "$part.ru"
        }
        return result.distinct()
    }
}
