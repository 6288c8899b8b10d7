package app.dalrovan.karoo

import android.view.View
import android.widget.TextView
import app.dalrovan.karoo.extension.CardStore

/** Unpairs on the server first. Only when that succeeds is the local paired flag
 *  cleared, the cached card images deleted and the activity recreated; otherwise the
 *  button is reset so the user can retry, and the failure shows in the offline banner. */
suspend fun updateUnpairStatus(activity: MainActivity, code: String, button: TextView) {
    val httpStatus = activity.serverUnpair(code)
    // Only a 2xx clears local state, so a failed server unpair leaves the device still paired.
    if (httpStatus != null && httpStatus in 200..299) {
        Pairing.setPaired(activity, false)
        // Slots 1..6. Deleting a file that doesn't exist just returns false, and that is ignored.
        for (slot in 1..6) CardStore.file(activity, slot).delete()
        CardStore.bump()
        activity.recreate()
    } else {
        button.text = "Unpair this device"
        // When offlineBanner is null, no message shows, but the button is still reset.
        activity.offlineBanner?.text = if (httpStatus == null)
            "Couldn't reach sync.example — check your connection and try again."
        else
            "Unpair failed — server responded HTTP $httpStatus."
        activity.offlineBanner?.visibility = View.VISIBLE
    }
}
