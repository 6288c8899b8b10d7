/*
 * Keeps the state shared by the image card views: a version counter that views collect to know
 * when to redraw, a count of live non-preview views per card number, the file path of each card
 * image, and the cycle-time and auto-sync settings stored in the "dalrovan" preferences.
 */
package app.dalrovan.karoo.extension

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

object CardStore {
    val version = MutableStateFlow(0)
    /**
     * Maps card number to its live view count; entries are removed at zero, so a missing key means
     * inactive.
     */
    private val activeCounts = ConcurrentHashMap<Int, Int>()

    fun bump() { version.value += 1 }

    fun file(context: Context, cardNumber: Int): File =
        File(context.filesDir, "cards/img$cardNumber.webp")

    fun cardShown(cardNumber: Int) { activeCounts.merge(cardNumber, 1) { a, b -> a + b } }
    /**
     * Decrements, dropping the entry at one or below: 2 becomes 1, 1 is removed, a missing card
     * stays missing.
     */
    fun cardHidden(cardNumber: Int) { activeCounts.compute(cardNumber) { _, c -> if (c != null && c > 1) c - 1 else null } }
    fun isCardActive(cardNumber: Int): Boolean = (activeCounts[cardNumber] ?: 0) > 0

    fun cycleSeconds(context: Context): Int =
        context.getSharedPreferences("dalrovan", Context.MODE_PRIVATE)
            .getInt("cycle_seconds", 10)

    /**
     * The default of 10 seconds gives 10000 ms; the Long literal keeps the multiplication in Long.
     */
    fun cycleMs(context: Context): Long = cycleSeconds(context) * 1000L

    fun setCycleSeconds(context: Context, seconds: Int) {
        context.getSharedPreferences("dalrovan", Context.MODE_PRIVATE)
            .edit().putInt("cycle_seconds", seconds).apply()
    }

    fun autoSyncEnabled(context: Context): Boolean =
        context.getSharedPreferences("dalrovan", Context.MODE_PRIVATE)
            .getBoolean("autosync", false)

    fun setAutoSync(context: Context, enabled: Boolean) {
        context.getSharedPreferences("dalrovan", Context.MODE_PRIVATE)
            .edit().putBoolean("autosync", enabled).apply()
    }
}
