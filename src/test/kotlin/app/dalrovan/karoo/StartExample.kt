/*
 * A manual walk-through rather than an assertion test. It builds MainActivity, waits for the first
 * pairing check, and gives a person two minutes to pair on the real server. It then downloads the
 * cards, applies the background if one is offered, and starts the extension's image-page view to
 * print its image size. Screens are printed between steps so the console shows each stage.
 */
package app.dalrovan.karoo

import android.os.Looper
import android.view.View
import android.widget.Button
import app.dalrovan.karoo.extension.ImagePageExtension
import app.dalrovan.karoo.extension.KarooHost
import io.hammerhead.karooext.models.ViewConfig
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, kept out of the plain test run: a new install of the app and its extension
 * against the server that -Ddalrovan.base_url names. Run it with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Built when JUnit creates the test instance, so the first poll is already under way when
     * start() runs. TestServer is never started here.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun screen() = texts(activity.window.decorView)

    private fun print(title: String) = println("== $title\n" + screen().joinToString("\n") { "  $it" })

    @Test fun start() {
        waitUntil { screen().any { "last check" in it } }
        print("MainActivity")

        // Each poll is 10 s apart on the app's clock: here they run once a second, for two minutes.
        println("Waiting for pairing: open the pair page above and press the button.")
        var rounds = 0
        // rounds++ < 120 tests the old value, so there are at most 120 one-second sleeps. Each one
        // also moves the app clock 10 s, so one poll comes due per round.
        while (!Pairing.isPaired(activity) && rounds++ < 120) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        }
        if (Pairing.isPaired(activity)) {
            waitUntil { "Download cards" in screen() }
            activity.button.performClick()
            waitUntil { activity.button.text == "Download again" }
            val background = activity.find(Button::class.java, "Set launcher background")
            // Visible only if the background check answered with a 2xx.
            if (background.visibility == View.VISIBLE) {
                background.performClick()
                // Either outcome ends the wait, since this run reports rather than asserts.
                waitUntil { screen().any { it.startsWith("Background set") || it.startsWith("Couldn't") } }
            }
            print("MainActivity, paired, after downloading the cards")
        } else {
            println("Not paired within two minutes.")
        }

        val extension = Robolectric.buildService(ImagePageExtension::class.java).create().get()
        // KarooHost plays the Karoo system's side and collects the view updates.
        val host = KarooHost()
        extension.types.first { it.typeId == "image-page" }.startView(activity, ViewConfig(480 to 800, false), host)
        waitUntil { host.views.isNotEmpty() }
        val image = host.image(activity)
        println("== ImagePageExtension: the image-page view shows a ${image.width}x${image.height} image")
        // Calls the cancel callback that the data type registered, to stop its view.
        host.cancel!!()
    }
}
