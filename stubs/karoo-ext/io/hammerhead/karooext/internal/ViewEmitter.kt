// Stand-in for the Karoo system's library (karoo-ext): where a data type's view sends its updates.
// The host (the Karoo system, or a test or the example in its place) implements it.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.ViewEffect

interface ViewEmitter {
    fun onNext(effect: ViewEffect)
    fun updateView(view: RemoteViews)
    fun setCancellable(cancellable: () -> Unit)
}
