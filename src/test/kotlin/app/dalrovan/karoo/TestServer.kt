/*
 * Shared test support. TestServer runs the pair server as a child JVM on a free local port and
 * sets dalrovan.base_url to that address; tests put files under its directory for it to serve. The
 * functions below run the main looper until a condition holds and walk the view tree, so tests can
 * wait on work finishing on other threads and then read the screen.
 */
package app.dalrovan.karoo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.robolectric.Shadows.shadowOf

/** Runs the stub pair server (stubs/pair-server) for the tests and points Pairing at it. */
object TestServer {
    /**
     * card(code, name) files land at dir/code/name.
     */
    val dir = File("target/stub-server").absoluteFile
    private var process: Process? = null
    private var port = 0

    fun start() {
        if (process != null) return
        // The port, the property and the wiped directory are set on the first start only. Restarts
        // after offline reuse them, so an address already read stays valid.
        if (port == 0) {
            dir.deleteRecursively()
            // Binding port 0 picks a free port. It is released again before the server binds it.
            port = ServerSocket(0).use { it.localPort }
            System.setProperty("dalrovan.base_url", "http://127.0.0.1:$port")
        }
        // Runs the server's single Java source file with this JVM's own java launcher. The
        // shutdown hook stops it when the test JVM exits.
        process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/pair-server/PairServer.java", "$port", dir.path)
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
        // Up to 200 tries 50 ms apart, about 10 s. A refused connection or an error status throws
        // IOException and retries.
        repeat(200) {
            try {
                return URL("http://127.0.0.1:$port/pair/x/confirm").openStream().close()
            } catch (_: IOException) {
                Thread.sleep(50)
            }
        }
        error("the stub pair server did not start")
    }

    /** Runs [block] while the server is down. */
    fun offline(block: () -> Unit) {
        // waitFor ensures the process has exited, so block can bind the same port.
        process?.apply { destroy(); waitFor() }
        process = null
        // finally restarts the server even when block fails, so later tests find it running.
        try { block() } finally { start() }
    }

    fun pair(code: String) {
        val conn = URL("http://127.0.0.1:$port/pair/$code").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Anything but 200 throws IllegalStateException and fails the calling test.
        check(conn.responseCode == 200)
    }

    fun card(code: String, name: String) = File(dir, "$code/$name").apply { parentFile.mkdirs() }
}

/** Runs the main looper until [condition] holds, while the app's background work goes on. */
fun waitUntil(condition: () -> Boolean) {
    // Up to 400 rounds 25 ms apart, about 10 s plus looper time, before an AssertionError.
    repeat(400) {
        // Runs queued main-looper tasks, so coroutine steps dispatched to the UI thread can finish
        // between checks.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting")
}

/** [view] and the views under it, in order; with [shownOnly], none that is hidden. */
fun views(view: View, shownOnly: Boolean = false): List<View> =
    if (shownOnly && view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), shownOnly) } } ?: emptyList())

/** The texts of the views that [view] shows, in order. */
fun texts(view: View): List<String> = views(view, shownOnly = true).filterIsInstance<TextView>().map { it.text.toString() }

/** The first view of [type] on the screen, shown or not, with [text] if one is given. */
fun <T : View> Activity.find(type: Class<T>, text: String? = null): T =
    views(window.decorView).filterIsInstance(type).first { text == null || (it as TextView).text == text }
