package app.dalrovan.karoo

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HEAD request against the background image URL. Returns the HTTP status of any
 *  response at all, or null when no response came back. */
suspend fun MainActivity.checkBackground(code: String): Int? = withContext(Dispatchers.IO) {
    try {
        // Whole seconds since the epoch go in the query so caches don't answer with a stale image.
        // Two checks in one second share a URL.
        val cacheBust = System.currentTimeMillis() / 1000
        val conn = URL("${Pairing.backgroundUrl(code)}?t=$cacheBust").openConnection() as HttpURLConnection
        conn.requestMethod = "HEAD"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Reading responseCode sends the request. Any status, 404 included, comes back as a
        // number.
        conn.responseCode
    } catch (_: Exception) {
        null   // no HTTP response at all
    }
}
