// Stand-in for the Karoo system's library (karoo-ext): the service that the Karoo system binds to.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(extension: String, version: String) : Service() {
    /** The data types that the Karoo system can show on ride pages. */
    abstract val types: List<DataTypeImpl>

    /** Called when the rider triggers one of the extension's bonus actions. */
    open fun onBonusAction(actionId: String) {}

    /**
     * Returns null, so nothing can bind to this service, unlike karoo-ext, whose KarooExtension
     * returns the binder that the Karoo system binds to.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
