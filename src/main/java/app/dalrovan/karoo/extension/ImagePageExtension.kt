/*
 * Registers one ImagePageDataType plus one FixedImageDataType per bundled image, numbered from 1.
 * onCreate connects the KarooSystemService and starts a CardSyncer on the shared IO scope;
 * onDestroy disconnects and cancels that scope. The "next-image" bonus action advances the
 * process-wide ImageState index.
 */
package app.dalrovan.karoo.extension

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The extension process. Owns one KarooSystemService connection and one CardSyncer.
 */
class ImagePageExtension : KarooExtension("dalrovan", "0.16") {

    /**
     * Assigned only in onCreate, so onDestroy reading it before onCreate ran would throw.
     */
    private lateinit var karooSystem: KarooSystemService
    private lateinit var syncer: CardSyncer
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Six bundled images give seven types.
     */
    override val types: List<DataTypeImpl> =
        listOf(ImagePageDataType("dalrovan")) +
            ImageState.images.mapIndexed { i, resId ->
                FixedImageDataType("dalrovan", i + 1, resId)
            }

    override fun onCreate() {
        super.onCreate()
        karooSystem = KarooSystemService(applicationContext)
        karooSystem.connect { }
        syncer = CardSyncer(applicationContext, karooSystem, scope).also { it.start() }
    }

    // Advances to the next image when the "next-image" bonus action is triggered.
    override fun onBonusAction(actionId: String) {
        if (actionId == "next-image") ImageState.next()
    }

    override fun onDestroy() {
        karooSystem.disconnect()
        // Cancels every coroutine still running in the scope handed to the syncer.
        scope.cancel()
        super.onDestroy()
    }
}
