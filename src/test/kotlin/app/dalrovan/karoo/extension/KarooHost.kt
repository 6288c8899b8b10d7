/*
 * Records every effect and RemoteViews that a data type sends to this emitter, and keeps the
 * cancel callback so a test can stop the view. image() applies the latest RemoteViews into a
 * throwaway FrameLayout and takes the bitmap from its ImageView.
 */
package app.dalrovan.karoo.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import app.dalrovan.karoo.R
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewEffect
import java.util.concurrent.CopyOnWriteArrayList

/** The Karoo system's side of one shown view: it keeps what the data type sends. */
class KarooHost : ViewEmitter {
    /**
     * Copy-on-write lists let a data type append from another thread while a test reads.
     */
    val effects = CopyOnWriteArrayList<ViewEffect>()
    val views = CopyOnWriteArrayList<RemoteViews>()
    var cancel: (() -> Unit)? = null

    override fun onNext(effect: ViewEffect) { effects += effect }
    override fun updateView(view: RemoteViews) { views += view }
    override fun setCancellable(cancellable: () -> Unit) { cancel = cancellable }

    /** The image of the last view, as the Karoo system would show it. */
    fun image(context: Context): Bitmap {
        val view = views.last().apply(context, FrameLayout(context))
        return (view.findViewById<ImageView>(R.id.image)!!.drawable as BitmapDrawable).bitmap
    }
}
