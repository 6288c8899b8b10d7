/*
 * Robolectric tests of the ride-page extension: its data types, their rendered views, the
 * card-active count, sync triggered by ride state, and the image renderer. Card images are written
 * straight into CardStore's files as solid-colour PNGs. Views start against a KarooHost that
 * records what they emit, and colours are compared at one pixel with a small tolerance. ImageState
 * is shared, so setUp steps it back to index 0 before each test.
 */
package app.dalrovan.karoo.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.dalrovan.karoo.Pairing
import app.dalrovan.karoo.TestServer
import app.dalrovan.karoo.waitUntil
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<ImagePageExtension>
    /**
     * 480×800 and not a preview; tests reuse it unless they copy it.
     */
    private val view = ViewConfig(480 to 800, preview = false)

    // The bundled test_image_1 and test_image_2.
    private val bundled1 = Color.rgb(200, 40, 40)
    private val bundled2 = Color.rgb(40, 140, 60)

    @Before fun setUp() {
        TestServer.start()
        service = Robolectric.buildService(ImagePageExtension::class.java).create()
        // Relies on next() wrapping round to 0; otherwise this loop never ends.
        while (ImageState.index.value != 0) ImageState.next()
    }

    @After fun tearDown() { service.destroy() }

    /**
     * PNG is lossless and Android ignores the quality for it, so any colour drift comes from
     * rendering.
     */
    private fun png(color: Int, width: Int = 60, height: Int = 100): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun fetch(card: Int, color: Int, width: Int = 60, height: Int = 100) =
        CardStore.file(app, card).apply { parentFile!!.mkdirs() }.writeBytes(png(color, width, height))

    private fun assertColor(expected: Int, actual: Int) {
        // Each of red, green and blue may differ by up to 8.
        val close = listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 8 }
        assertTrue("expected ${Integer.toHexString(expected)}, was ${Integer.toHexString(actual)}", close)
    }

    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    private fun start(typeId: String, config: ViewConfig = view) = KarooHost().also { host ->
        service.get().types.first { it.typeId == typeId }.startView(app, config, host)
        // The first view may arrive after startView returns, so the helper waits for one.
        waitUntil { host.views.isNotEmpty() }
    }

    @Test fun fixedCardShowsItsFetchedImageAndCountsAsActive() {
        // Seven types: the cycling image-page, then one fixed type for each card from 1 to 6.
        assertEquals(listOf("image-page") + (1..6).map { "img-$it" }, service.get().types.map { it.typeId })
        fetch(2, Color.BLUE)
        val host = start("img-2")

        // The exact effects, in order, sent when the view starts.
        assertEquals(listOf(UpdateGraphicConfig(showHeader = false), ShowCustomStreamState("", null)), host.effects)
        val image = host.image(app)
        assertEquals(480 to 800, image.width to image.height)
        assertColor(Color.BLUE, centre(image))
        assertTrue(CardStore.isCardActive(2))

        CardStore.file(app, 2).delete()
        // After the file is deleted, bump is expected to re-render shown views. The second view
        // falls back to the bundled image for card 2.
        CardStore.bump()
        waitUntil { host.views.size == 2 }
        assertColor(bundled2, centre(host.image(app)))
        host.cancel!!()
        // Cancelling the only view of card 2 is expected to make it inactive.
        assertFalse(CardStore.isCardActive(2))
    }

    @Test fun imagePageCyclesThroughFetchedCardsAndPreviewStaysOnCardOne() {
        // Cards 2 and 4 have files at indexes 1 and 3. The expected order 0, 1, 3 skips index 2,
        // whose card has no file, yet starts at index 0 even with no file for card 1.
        CardStore.setCycleSeconds(app, 1)
        fetch(2, Color.BLUE)
        fetch(4, Color.YELLOW)
        val host = start("image-page")
        val seen = mutableListOf(ImageState.index.value)
        waitUntil {
            // Only a change of index is recorded, so one index held over several checks counts
            // once.
            ImageState.index.value.let { if (it != seen.last()) seen += it }
            seen.size == 3
        }
        assertEquals(listOf(0, 1, 3), seen)
        waitUntil { host.views.size >= 3 }
        assertColor(Color.YELLOW, centre(host.image(app)))
        host.cancel!!()

        // A preview is expected to show card one's bundled image whatever the current index.
        val preview = start("image-page", view.copy(preview = true))
        assertColor(bundled1, centre(preview.image(app)))
        preview.cancel!!()
    }

    @Test fun bonusActionMovesTheImagePageOn() {
        // Only "next-image" advances the index; any other action id leaves it.
        service.get().onBonusAction("next-image")
        assertEquals(1, ImageState.index.value)
        service.get().onBonusAction("other")
        assertEquals(1, ImageState.index.value)
    }

    /**
     * Delivers each state in turn to the ride consumers of every connected service, as the device
     * would.
     */
    private fun ride(vararg states: RideState) = states.forEach(KarooSystemService::deliverRideState)

    @Test fun autoSyncRunsOnRideStartAndManualResumeOnly() {
        val code = Pairing.deviceCode(app)
        Pairing.setPaired(app, true)
        TestServer.card(code, "img1.webp").writeBytes(png(Color.BLUE))
        fetch(3, Color.RED)   // blank on the server

        // The fixed sleep gives a wrongly started sync time to write a file before the check.
        ride(RideState.Recording)   // auto-sync is off
        Thread.sleep(500)
        assertFalse(CardStore.file(app, 1).exists())

        CardStore.setAutoSync(app, true)
        // After an automatic pause, Recording is expected not to sync. After a manual pause it is.
        ride(RideState.Paused(auto = true), RideState.Recording)
        Thread.sleep(500)
        assertFalse(CardStore.file(app, 1).exists())
        ride(RideState.Paused(auto = false), RideState.Recording)
        // The sync is expected to download card 1 and delete the local card 3, which the server
        // lacks.
        waitUntil { CardStore.file(app, 1).exists() && !CardStore.file(app, 3).exists() }

        // Syncs are at least 30 s apart, so the next ride starts on a newly started extension.
        service.destroy()
        service = Robolectric.buildService(ImagePageExtension::class.java).create()
        TestServer.card(code, "img5.webp").writeBytes(png(Color.GREEN))
        // Idle followed by Recording counts as a ride start.
        ride(RideState.Idle, RideState.Recording)
        waitUntil { CardStore.file(app, 5).exists() }
    }

    @Test fun syncLeavesAnUnchangedCardAlone() {
        val code = Pairing.deviceCode(app)
        TestServer.card(code, "img6.webp").writeBytes(png(Color.GREEN))
        // A standalone syncer on the IO dispatcher. syncCard is expected to give true when it
        // writes a new file, and false when the local copy already matches the server's.
        val syncer = CardSyncer(app, KarooSystemService(app), CoroutineScope(Dispatchers.IO))
        runBlocking {
            assertTrue(syncer.syncCard(code, 6))
            assertFalse(syncer.syncCard(code, 6))
        }
    }

    @Test fun rendererClampsLargeViewsAndFillsOnlyNearMatchingAspects() {
        // A 1000×600 view is expected to come back at 866×519: about 0.866 of each side, with the
        // aspect kept.
        val large = ImageRenderer.renderCard(app, 1, ImageState.images[0], ViewConfig(1000 to 600, false))
        assertEquals(866 to 519, large.width to large.height)

        // A 600×1000 image has the view's 3:5 aspect, so it covers the corner pixel. An 800×600
        // one does not, and leaves that corner black.
        fetch(1, Color.BLUE, 600, 1000)
        assertColor(Color.BLUE, ImageRenderer.renderCard(app, 1, ImageState.images[0], view).getPixel(0, 0))
        fetch(1, Color.BLUE, 800, 600)
        assertColor(Color.BLACK, ImageRenderer.renderCard(app, 1, ImageState.images[0], view).getPixel(0, 0))
    }

    @Test fun cardStaysActiveWhileAnyViewShowsIt() {
        // Shows and hides are counted, so two shows need two hides before the card goes inactive.
        CardStore.cardShown(5)
        CardStore.cardShown(5)
        CardStore.cardHidden(5)
        assertTrue(CardStore.isCardActive(5))
        CardStore.cardHidden(5)
        assertFalse(CardStore.isCardActive(5))
    }
}
