package app.dalrovan.karoo

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the paired rider's launcher background to the file BackgroundProvider
 *  serves. Returns the HTTP status directly (rather than Boolean) so the caller can
 *  distinguish "no background uploaded yet" (404) from other errors — null means the
 *  download failed without an HTTP-level answer. Applying the background is the
 *  caller's job. Writes to a temp file first and renames once complete, so the real
 *  file is never left truncated on a partial download. */
suspend fun MainActivity.downloadBackground(code: String): Int? = withContext(Dispatchers.IO) {
    try {
        // The seconds-based query keeps caches from serving an older image than the one just
        // uploaded.
        val cacheBust = System.currentTimeMillis() / 1000
        val conn = URL("${Pairing.backgroundUrl(code)}?t=$cacheBust").openConnection() as HttpURLConnection
        // The read timeout is longer than the connect timeout because it has to cover the image
        // body.
        conn.connectTimeout = 10000; conn.readTimeout = 30000
        val status = conn.responseCode
        // A non-2xx status returns before any file is touched, so the existing background stays in
        // place.
        if (status !in 200..299) return@withContext status
        val dest = BackgroundProvider.file(this@downloadBackground)
        dest.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the rename never crosses filesystems.
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        conn.inputStream.use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output) } }
        // renameTo reports failure by returning false. Throwing sends it to the null branch.
        if (!tmp.renameTo(dest)) throw RuntimeException("rename failed")
        status
    } catch (_: Exception) {
        null   // transport, file or rename failure — distinct from an HTTP-level non-2xx, which comes back via status above
    }
}
