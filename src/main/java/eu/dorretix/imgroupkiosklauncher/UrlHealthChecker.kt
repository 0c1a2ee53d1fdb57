/*
 * Checks on the IO dispatcher whether a URL answers over HTTP. The input is trimmed and given an
 * https prefix when it lacks an http or https scheme. It is then fetched with GET, five-second
 * connect and read timeouts, and redirect following. Any status from 200 to 499 counts as
 * reachable; errors, blank input and other codes count as not.
 */
package eu.dorretix.imgroupkiosklauncher

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlHealthChecker {
    suspend fun isReachable(url: String): Boolean = withContext(Dispatchers.IO) {
        val normalizedUrl = normalizeUrl(url)
        if (normalizedUrl.isBlank()) return@withContext false

        var connection: HttpURLConnection? = null
        try {
            connection = (URL(normalizedUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                instanceFollowRedirects = true
                useCaches = false
            }
            // A 404 still counts as reachable, while a 500 does not.
            connection.responseCode in 200..499
        } catch (_: Exception) {
            false
        } finally {
            // Disconnect errors are swallowed so they cannot replace the result.
            try {
                connection?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    private fun normalizeUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return trimmed

        return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 5_000
        const val READ_TIMEOUT_MILLIS = 5_000
    }
}
