/*
 * Robolectric tests of MainActivity against the pair server that TestServer runs as a separate
 * process. The tests fill its folder with card and background files. Each test stores a pairing
 * flag, builds the activity, then acts on its views. waitUntil runs the main looper while network
 * work finishes on other threads, and idleFor moves Robolectric's clock so timed polls come due.
 * Assertions read the shown texts in screen order, so they depend on the labels and order that
 * MainActivity builds.
 */
package app.dalrovan.karoo

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import app.dalrovan.karoo.extension.CardStore
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var code: String

    /**
     * start returns at once while the server is up. The code is read per test because it names the
     * server's folder for this unit.
     */
    @Before fun setUp() {
        TestServer.start()
        code = Pairing.deviceCode(app)
    }

    private fun start(paired: Boolean): ActivityController<MainActivity> {
        // The flag is stored before building so onCreate picks the screen from it. setup() takes
        // the activity through creation to a resumed, visible state.
        Pairing.setPaired(app, paired)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Only shown views count, so a hidden button or banner is absent from this list.
     */
    private fun Activity.screen() = texts(window.decorView)

    /**
     * Matches the status once at least one poll has finished, as the text then goes on past "last
     * check".
     */
    private fun lastCheck(activity: Activity) = activity.screen().any { it.startsWith("Waiting for pairing… last check") }

    @Test fun pairingOpensCardsScreenOncePairedAndOnLaterStarts() {
        val activity = start(paired = false).get()
        waitUntil { lastCheck(activity) }
        assertTrue(activity.screen().containsAll(listOf("Your code: $code", "Pair it at ${Pairing.pairPageUrl(code)}")))

        TestServer.pair(code)
        // Moves the main looper's clock 10 s so the next poll comes due now rather than after real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { "Download cards" in activity.screen() }
        assertTrue(Pairing.isPaired(app))

        // A second activity, built with no setPaired call, checks that the flag written by the
        // poll persists.
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("Download cards" in later.screen())
    }

    @Test fun downloadShowsEachCardsOutcome() {
        // Card 1 has 3000 bytes and is expected as "2 KB", and card 2 has 10 bytes and is expected
        // as "0 KB". So sizes appear in units of 1024 rounded down (3000 / 1024 = 2.93). Cards 3,
        // 5 and 6 have no file.
        TestServer.card(code, "img1.webp").writeBytes(ByteArray(3000) { 1 })
        TestServer.card(code, "img2.webp").writeBytes(ByteArray(10) { 2 })
        TestServer.card(code, "img4.webp").mkdirs()   // unreadable on the server: HTTP 500
        val activity = start(paired = true).get()

        activity.button.performClick()
        // Checked before the looper runs, since the click handler disables the button
        // synchronously.
        assertFalse(activity.button.isEnabled)
        // "Download again" marks the end of a round.
        waitUntil { activity.button.text == "Download again" }

        val rows = activity.screen().filter { it.startsWith("Card ") }
        assertTrue(rows[0], rows[0].startsWith("Card 1 — ✓ 2 KB"))
        assertTrue(rows[1], rows[1].startsWith("Card 2 — ✓ 0 KB"))
        assertEquals("Card 3 — blank", rows[2])
        assertEquals("Card 4 — ✗ RuntimeException: HTTP 500", rows[3])
        // find locates the row view by its full text; a successful row is expected in the success
        // colour.
        assertEquals(activity.getColor(R.color.success), activity.find(TextView::class.java, rows[0]).currentTextColor)
        assertEquals(3000L, File(app.filesDir, "cards/img1.webp").length())
        // A blank card leaves no local file.
        assertFalse(File(app.filesDir, "cards/img3.webp").exists())
        assertTrue(activity.button.isEnabled)
    }

    @Test fun backgroundIsDownloadedAndAppliedThroughTheProvider() {
        val image = ByteArray(500) { it.toByte() }
        TestServer.card(code, "bg.webp").writeBytes(image)
        val activity = start(paired = true).get()
        val button = activity.find(Button::class.java, "Set launcher background")
        // The button appears only after checkBackground answers with a 2xx, which happens on a
        // coroutine.
        waitUntil { button.visibility == View.VISIBLE }

        button.performClick()
        waitUntil { activity.screen().any { it.startsWith("Background set") } }
        // Reading through the content resolver takes the bytes via BackgroundProvider.openFile,
        // from the file that the click stored.
        val served = app.contentResolver.openInputStream(Uri.parse(BackgroundProvider.contentUrl(app)))!!
        assertTrue(image.contentEquals(served.use { it.readBytes() }))
    }

    @Test fun backgroundErrorsAreReported() {
        val activity = start(paired = true).get()
        // No bg.webp exists yet, so the check answers 404.
        waitUntil { "No background image uploaded yet." in activity.screen() }

        TestServer.card(code, "bg.webp").writeBytes(ByteArray(10))
        // A new activity reruns the background check now that the file exists.
        val shown = start(paired = true).get()
        val button = shown.find(Button::class.java, "Set launcher background")
        waitUntil { button.visibility == View.VISIBLE }
        // Once disconnected, the service's dispatch returns false; the screen is expected to
        // report the Karoo system as unreachable.
        shown.karooSystem.disconnect()
        button.performClick()
        waitUntil { "Couldn't reach the Karoo system — try again in a moment." in shown.screen() }

        // Deleting the file after the button appeared shows that each click fetches again instead
        // of trusting the earlier check.
        TestServer.card(code, "bg.webp").delete()
        button.performClick()
        waitUntil { shown.screen().any { it.startsWith("No background image uploaded yet. Add one") } }
    }

    @Test fun unpairReturnsToPairingWithTheSameCode() {
        val controller = start(paired = true)
        File(app.filesDir, "cards").mkdirs()
        // A stored card shows that unpairing also removes the downloaded cards.
        CardStore.file(app, 2).writeBytes(ByteArray(5))

        val unpair = controller.get().find(Button::class.java, "Unpair this device")
        unpair.performClick()
        // The label is set synchronously in the click handler.
        assertEquals("Unpairing…", unpair.text)
        waitUntil { "Your code: $code" in controller.get().screen() }
        assertFalse(Pairing.isPaired(app))
        assertFalse(CardStore.file(app, 2).exists())
    }

    @Test fun unpairClosesItsConnection() {
        val unpair = start(paired = true).get().find(Button::class.java, "Unpair this device")
        TestServer.offline {
            // Binds the port of the stopped server, so the app's unpair request reaches this
            // socket.
            ServerSocket(URL(Pairing.BASE_URL).port).use { server ->
                unpair.performClick()
                // Runs pending main-looper work so the request starts before accept waits for it.
                shadowOf(Looper.getMainLooper()).idle()
                server.accept().use { socket ->
                    socket.soTimeout = 5000
                    val request = socket.getInputStream().bufferedReader()
                    // Reads the request headers up to the blank line; any body is left unread.
                    while (request.readLine().isNotEmpty()) continue
                    // Content-Length lets the client know the response is complete without the
                    // server closing first.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nunpaired".toByteArray())
                    // read gives -1 only after the client closes its end. soTimeout turns a
                    // connection left open into a failure after 5 s.
                    assertEquals(-1, request.read())
                }
            }
        }
    }

    @Test fun settingsShowAndStoreTheirValues() {
        // The value is stored before building so the picker starts at 7.
        CardStore.setCycleSeconds(app, 7)
        val activity = start(paired = true).get()
        val autoSync = activity.find(Switch::class.java)
        val seconds = activity.find(NumberPicker::class.java)
        assertFalse(autoSync.isChecked)
        assertEquals(7, seconds.value)

        autoSync.performClick()
        // A NumberPicker has no click path to a new value, so the test calls its listener through
        // the shadow with old value 7 and new value 15.
        shadowOf(seconds).onValueChangeListener.onValueChange(seconds, 7, 15)
        assertTrue(CardStore.autoSyncEnabled(app))
        assertEquals(15, CardStore.cycleSeconds(app))
    }

    @Test fun unreachableServerKeepsWaitingAndFailsUnpair() {
        TestServer.offline {
            val activity = start(paired = false).get()
            waitUntil { lastCheck(activity) }
            val banner = activity.find(TextView::class.java, "No internet connection")
            // Robolectric starts with a connected network, so the banner stays hidden even though
            // the server is down.
            assertEquals(View.GONE, banner.visibility)

            // With no active network, hasInternet is false. The test expects the next poll, 10 s
            // on, to show the banner.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            waitUntil { banner.visibility == View.VISIBLE }
            assertFalse(Pairing.isPaired(app))

            val paired = start(paired = true).get()
            val unpair = paired.find(Button::class.java, "Unpair this device")
            unpair.performClick()
            // On the cards screen, a failed unpair is expected to relabel and show offlineBanner,
            // restore the button text and keep the flag set.
            waitUntil { paired.offlineBanner!!.text.startsWith("Couldn't reach sync.example") }
            assertEquals(View.VISIBLE, paired.offlineBanner!!.visibility)
            assertEquals("Unpair this device", unpair.text)
            assertTrue(Pairing.isPaired(app))
        }
    }
}
