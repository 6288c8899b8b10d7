/*
 * Shows one page that rotates through ImageState.images. A non-preview view runs a timer loop that
 * moves ImageState to the next available image every cycle, and redraws whenever the index or
 * CardStore.version changes. A preview stays on the first image and redraws only on version
 * changes.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class ImagePageDataType(extension: String) : DataTypeImpl(extension, "image-page") {
    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        Log.d("ImagePage", "startView density=${context.resources.displayMetrics.density} config=$config")
        val job = CoroutineScope(Dispatchers.IO).launch {
            emitter.onNext(UpdateGraphicConfig(showHeader = false))
            emitter.onNext(ShowCustomStreamState(message = "", color = null))

            if (!config.preview) {
                launch {
                    while (true) {
                        // The delay is read on every pass, so a new cycle setting applies from the
                        // next wait.
                        delay(CardStore.cycleMs(context))
                        ImageState.nextAvailable(context)
                    }
                }
            }
            // Preview always shows the first card; re-render whenever the card files change.
            combine(if (config.preview) flowOf(0) else ImageState.index, CardStore.version) { i, _ -> i }.collect { idx ->
                val views = RemoteViews(context.packageName, R.layout.image_page)
                // Index 0 is drawn as card 1, with the image at the same position in
                // ImageState.images passed as the fallback.
                views.setImageViewBitmap(R.id.image,
                    ImageRenderer.renderCard(context, idx + 1, ImageState.images[idx], config))
                emitter.updateView(views)
            }
        }
        // The timer loop is a child of this job, so cancelling it also stops the loop.
        emitter.setCancellable { job.cancel() }
    }
}
