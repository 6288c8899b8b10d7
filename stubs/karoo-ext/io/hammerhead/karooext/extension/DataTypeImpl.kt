// Stand-in for the Karoo system's library (karoo-ext): one data type that a ride page can show.
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(extension: String, val typeId: String) {
    /** Called by the Karoo system when a view of this type is shown; [emitter] takes its updates. */
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
