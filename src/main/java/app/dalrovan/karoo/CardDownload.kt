package app.dalrovan.karoo

import android.widget.TextView
import app.dalrovan.karoo.extension.CardStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one card image into [dir] through a temporary file that is renamed
 * into place, and reports progress and the outcome on [row].
 *
 * A 404 is "this slot is blank", not an error.
 */
fun downloadCard(
    code: String,
    n: Int,
    dir: File,
    activity: MainActivity,
    row: TextView,
) {
    try {
        // Taken before connecting, so the reported time includes connection setup.
        val started = System.currentTimeMillis()
        val conn = (URL(Pairing.cardUrl(code, n)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
        }
        when (val rc = conn.responseCode) {
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // Drop any stale image for a slot that is now blank.
                File(dir, "img$n.webp").delete()
                // Signalled for blank slots too, not only after a successful rename.
                CardStore.bump()
                activity.runOnUiThread {
                    row.text = "Card $n — blank"
                    row.setTextColor(activity.getColor(R.color.ink_muted))
                }
            }

            HttpURLConnection.HTTP_OK -> {
                val total = conn.contentLength
                var got = 0
                // The final name only ever receives a complete file, via the rename below.
                val tmp = File(dir, "img$n.webp.tmp")
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            got += read
                            // With 409600 of 819200 bytes this shows "50%"; when contentLength is
                            // -1 (unknown length) it falls back to kilobytes.
                            val pct = if (total > 0) "${got * 100 / total}%" else "${got / 1024} KB"
                            // One UI update is posted per buffer read, each with that read's own
                            // text.
                            activity.runOnUiThread { row.text = "Card $n — $pct" }
                        }
                    }
                }
                // Atomic: half-downloaded WebP is worse than an absent one.
                if (!tmp.renameTo(File(dir, "img$n.webp"))) throw RuntimeException("rename failed")
                CardStore.bump()
                val ms = System.currentTimeMillis() - started
                activity.runOnUiThread {
                    row.text = "Card $n — ✓ ${got / 1024} KB in $ms ms"
                    row.setTextColor(activity.getColor(R.color.success))
                }
            }

            else -> throw RuntimeException("HTTP $rc")
        }
    } catch (e: Exception) {
        activity.runOnUiThread {
            row.text = "Card $n — ✗ ${e.javaClass.simpleName}: ${e.message}"
            row.setTextColor(activity.getColor(R.color.error))
        }
    } finally {
        // Once all six cards are done, the button can be used again.
        activity.runOnUiThread {
            // Blanks, successes and failures all count toward six. Updating on the UI thread keeps
            // increments from parallel downloads in order.
            activity.completed++
            if (activity.completed == 6) {
                activity.button.isEnabled = true
                activity.button.text = "Download again"
            }
        }
    }
}
