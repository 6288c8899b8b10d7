/*
 * Builds the launcher's screens in code, choosing one in onCreate from the stored pairing flag. An
 * unpaired unit sees its device code and a pairing status while a coroutine polls. A paired unit
 * sees six card rows with a download button, a background button, auto-sync and cycle settings,
 * and an unpair button. Each download round fans out one IO coroutine per card into files/cards.
 * All coroutines belong to one main scope, which onDestroy cancels after disconnecting the Karoo
 * service.
 */
package app.dalrovan.karoo

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import app.dalrovan.karoo.extension.CardStore
import io.hammerhead.karooext.KarooSystemService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The launcher screen: pairs this unit, then downloads its cards and background. */
class MainActivity : Activity() {

    enum class PairCheck { PAIRED, NOT_PAIRED, UNKNOWN }

    /**
     * Launches with no dispatcher run on the UI thread. Cancelling this scope stops polling,
     * background checks and downloads together.
     */
    private val scope = MainScope()
    lateinit var karooSystem: KarooSystemService
    @Volatile var karooConnected = false
    /** Cards finished in the current download round, counted on the UI thread. */
    var completed = 0
    lateinit var button: Button
    /**
     * Null until showCardsScreen runs. It keeps that screen's banner reachable after the method
     * returns.
     */
    var offlineBanner: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        karooSystem = KarooSystemService(this)
        karooSystem.connect { karooConnected = it }
        // The screen is chosen from the stored flag alone, with no network check.
        if (Pairing.isPaired(this)) showCardsScreen() else showPairingScreen()
    }

    override fun onDestroy() {
        karooSystem.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * activeNetworkInfo is deprecated. A missing ConnectivityManager or active network counts as
     * offline, because of the ?. chain compared with true.
     */
    @Suppress("DEPRECATION")
    fun hasInternet(): Boolean =
        getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    private fun showPairingScreen() {
        val code = Pairing.deviceCode(this)
        val banner = banner()
        val status = label("Waiting for pairing…")
        show(banner, label("Your code: $code"), label("Pair it at ${Pairing.pairPageUrl(code)}"), status)
        // The launch runs on the main thread, so pollPairing must suspend between checks rather
        // than block. It gets the views it updates along with the code.
        scope.launch { pollPairing(banner, this@MainActivity, code, status) }
    }

    fun showCardsScreen() {
        val code = Pairing.deviceCode(this)
        val banner = banner().also { offlineBanner = it }
        // Connectivity is checked once, when the screen is built.
        if (!hasInternet()) banner.visibility = View.VISIBLE

        // These are cards 1 to 6; the row at index i is card i + 1 below.
        val rows = (1..6).map { label("Card $it") }
        button = Button(this).apply { text = "Download cards" }
        button.setOnClickListener {
            // The counter is reset and the button disabled before any launch. Otherwise a second
            // tap could start an overlapping round whose completions would mix into this count.
            completed = 0
            button.isEnabled = false
            // The folder is made once on the UI thread, before the six coroutines write into it.
            // If it already exists, mkdirs returns false, which is ignored.
            val dir = File(filesDir, "cards").apply { mkdirs() }
            rows.forEachIndexed { i, row ->
                scope.launch(Dispatchers.IO) { downloadCard(code, i + 1, dir, this@MainActivity, row) }
            }
        }

        val backgroundStatus = label("")
        val backgroundButton = Button(this).apply { text = "Set launcher background"; visibility = View.GONE }
        backgroundButton.setOnClickListener {
            scope.launch { updateBackgroundStatus(this@MainActivity, code, backgroundStatus) }
        }
        // checkBackground yields an HTTP status or null. A status matching no branch, such as 500
        // or 302, leaves the button hidden and the status blank.
        scope.launch {
            when (checkBackground(code)) {
                in 200..299 -> backgroundButton.visibility = View.VISIBLE
                404 -> backgroundStatus.text = "No background image uploaded yet."
                null -> backgroundStatus.text = "Couldn't reach sync.example to check for a background."
            }
        }

        // The switch and the picker write straight through to CardStore on every change; there is
        // no save step.
        val autoSync = Switch(this).apply {
            text = "Auto-sync cards at ride start"
            isChecked = CardStore.autoSyncEnabled(context)
            setOnCheckedChangeListener { _, on -> CardStore.setAutoSync(context, on) }
        }
        val cycle = NumberPicker(this).apply {
            minValue = 1
            maxValue = 60
            value = CardStore.cycleSeconds(context)
            setOnValueChangedListener { _, _, seconds -> CardStore.setCycleSeconds(context, seconds) }
        }

        val unpair = Button(this).apply { text = "Unpair this device" }
        unpair.setOnClickListener {
            // The label changes before the request returns. updateUnpairStatus gets the button so
            // it can set the outcome on it.
            unpair.text = "Unpairing…"
            scope.launch { updateUnpairStatus(this@MainActivity, code, unpair) }
        }

        // The argument order is the on-screen order. The spread puts the six rows directly after
        // the download button.
        show(banner, button, *rows.toTypedArray(), backgroundButton, backgroundStatus,
            autoSync, label("Seconds per card on the image page"), cycle, unpair)
    }

    private fun label(text: String) = TextView(this).apply { this.text = text }

    /**
     * Starts hidden. Each screen makes its own banner.
     */
    private fun banner() = label("No internet connection").apply {
        setTextColor(getColor(R.color.error))
        visibility = View.GONE
    }

    /**
     * Replaces the whole content view with a scrolling column in argument order. Views from an
     * earlier screen that fields still hold are no longer shown.
     */
    private fun show(vararg views: View) {
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        views.forEach(column::addView)
        setContentView(ScrollView(this).apply { addView(column) })
    }
}
