/*
 * Shows one fixed card as the data type "img-N". startView counts a non-preview view as showing
 * its card in CardStore, then starts an IO coroutine that hides the header and redraws the card
 * bitmap on each CardStore.version value. Cancelling the view undoes the count and stops the
 * coroutine.
 */
package app.dalrovan.karoo.extension

import android.content.Context
import android.util.Log
import android.widget.RemoteViews
import app.dalrovan.karoo.R
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FixedImageDataType(
    extension: String,
    val cardNumber: Int,
    val fallbackResId: Int,
) : DataTypeImpl(extension, "img-$cardNumber") {

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        Log.d(TAG, "startView img-$cardNumber preview=${config.preview} size=${config.viewSize}")

        // Preview views are left out, so only real views mark the card active; the same check in
        // the cancel callback keeps shown and hidden calls paired.
        if (!config.preview) CardStore.cardShown(cardNumber)

        val job = CoroutineScope(Dispatchers.IO).launch {
            emitter.onNext(UpdateGraphicConfig(showHeader = false))
            emitter.onNext(ShowCustomStreamState(message = "", color = null))

            // A StateFlow hands its current value to a new collector first, so the card is drawn
            // at once and again after each bump.
            CardStore.version.collect {
                Log.d(TAG, "render img-$cardNumber version=$it file=${CardStore.file(context, cardNumber).length()}b")
                val views = RemoteViews(context.packageName, R.layout.image_page)
                views.setImageViewBitmap(R.id.image,
                    ImageRenderer.renderCard(context, cardNumber, fallbackResId, config))
                emitter.updateView(views)
            }
        }
        emitter.setCancellable {
            Log.d(TAG, "cancel img-$cardNumber")
            // Must match the condition at startView, or the count would go below or above the
            // number of live views.
            if (!config.preview) CardStore.cardHidden(cardNumber)
            job.cancel()
        }
    }

    private companion object { const val TAG = "ImagePage" }
}
