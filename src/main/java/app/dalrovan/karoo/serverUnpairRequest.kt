package app.dalrovan.karoo

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POSTs the unpair request for this code. Returns the HTTP status, or null if the
 *  request failed without a response (timeout, no connection, etc.). */
suspend fun MainActivity.serverUnpair(code: String): Int? = withContext(Dispatchers.IO) {
    try {
        val conn = URL(Pairing.unpairUrl(code)).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // Reading responseCode sends the POST with no body. A non-2xx status is returned as a
        // number, never null. Either way the connection is then closed.
        try { conn.responseCode } finally { conn.disconnect() }
    } catch (_: Exception) { null }
}
