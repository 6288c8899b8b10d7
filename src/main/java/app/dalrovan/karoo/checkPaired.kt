package app.dalrovan.karoo

import app.dalrovan.karoo.MainActivity.PairCheck
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the server whether this code is paired. The reply body is a single token;
 *  "paired" (any case) means paired, any other 200 body or a non-200 status means not
 *  paired, and a failed request means unknown. */
suspend fun MainActivity.checkPaired(code: String): PairCheck = withContext(Dispatchers.IO) {
    try {
        val conn = URL(Pairing.confirmUrl(code)).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // A non-200 status returns before the body is read, so only a 200 can yield PAIRED.
        if (conn.responseCode != 200) return@withContext PairCheck.NOT_PAIRED
        // Trimming lets a reply such as "paired\n" still match.
        val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.trim()
        if (body.equals("paired", ignoreCase = true)) PairCheck.PAIRED else PairCheck.NOT_PAIRED
    } catch (_: Exception) {
        PairCheck.UNKNOWN   // couldn't reach the server
    }
}
