package app.dalrovan.karoo

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Checks every 10 s whether this code has been paired, until it is. The
 * no-internet banner is refreshed on each round, and the status line shows
 * the time of the last check so a long wait never looks frozen.
 */
suspend fun CoroutineScope.pollPairing(
    banner: TextView,
    activity: MainActivity,
    code: String,
    status: TextView,
) {
    while (isActive) {
        // Re-evaluated every round, so the banner appears or clears as connectivity changes during
        // a long wait.
        banner.visibility = if (activity.hasInternet()) View.GONE else View.VISIBLE

        if (activity.checkPaired(code) == MainActivity.PairCheck.PAIRED) {
            // Persist before moving on to the cards screen.
            Pairing.setPaired(activity, true)
            activity.showCardsScreen()
            // Returning ends polling for good once the cards screen is shown.
            return
        }

        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        status.text = "Waiting for pairing… last check $stamp"

        // Any result other than PAIRED waits a full 10 s round before retrying.
        delay(10_000)
    }
}
