package app.dalrovan.karoo.extension

import android.content.Context
import app.dalrovan.karoo.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-local state of the image currently shown on the field. */
object ImageState {
    /** Bundled fallback images, used when no fetched card is available. */
    val images: List<Int> = listOf(
        R.drawable.test_image_1,
        R.drawable.test_image_2,
        R.drawable.test_image_3,
        R.drawable.test_image_4,
        R.drawable.test_image_5,
        R.drawable.test_image_6,
    )

    private val _index = MutableStateFlow(0)
    val index: StateFlow<Int> = _index

    /**
     * Wraps from the last bundled image back to 0.
     */
    fun next() { _index.value = (_index.value + 1) % images.size }

    /** Advance to the next card that actually has a fetched image. */
    fun nextAvailable(context: Context) {
        val cur = _index.value
        // Stepping 1..size checks the current card last. idx + 1 converts to CardStore's 1-based
        // card number.
        for (step in 1..images.size) {
            val idx = (cur + step) % images.size
            if (CardStore.file(context, idx + 1).exists()) { _index.value = idx; return }
        }
        next() // nothing fetched: preserve the bundled-image cycling
    }
}
