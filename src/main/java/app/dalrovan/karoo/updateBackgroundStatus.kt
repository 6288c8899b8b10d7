package app.dalrovan.karoo

import android.widget.TextView
import io.hammerhead.karooext.models.ApplyLauncherBackground

/** Downloads the background, then applies it through the Karoo system, reporting
 *  each outcome in [status]. Checks the Karoo-system connection before dispatching;
 *  a failed apply can be retried without the download being wasted, since the file
 *  on disk stays valid. */
suspend fun updateBackgroundStatus(activity: MainActivity, code: String, status: TextView) {
    // Order matters. null comes first. 404 must precede the range check because 404 is also
    // outside 200..299.
    when (val result = activity.downloadBackground(code)) {
        null -> {
            status.text = "Couldn't reach sync.example — check your connection and try again."
            status.setTextColor(activity.getColor(R.color.error))
        }
        404 -> {
            status.text = "No background image uploaded yet. Add one to your account on sync.example, then try again."
            status.setTextColor(activity.getColor(R.color.error))
        }
        // Any other status outside 2xx, such as 500, lands here with its number shown.
        !in 200..299 -> {
            status.text = "Background download failed — server responded HTTP $result."
            status.setTextColor(activity.getColor(R.color.error))
        }
        else -> {
            // The download has already succeeded here, so the file on disk is current even when
            // the Karoo system is unreachable.
            if (!activity.karooConnected) {
                status.text = "Couldn't reach the Karoo system — try again in a moment."
                status.setTextColor(activity.getColor(R.color.error))
            } else {
                // dispatch returns false when the message wasn't delivered, and that shows the
                // same message as having no connection.
                val applied = activity.karooSystem.dispatch(
                    ApplyLauncherBackground(BackgroundProvider.contentUrl(activity))
                )
                if (applied) {
                    status.text = "Background set — head to your homescreen and it'll be there in a moment."
                    status.setTextColor(activity.getColor(R.color.success))
                } else {
                    status.text = "Couldn't reach the Karoo system — try again in a moment."
                    status.setTextColor(activity.getColor(R.color.error))
                }
            }
        }
    }
}
