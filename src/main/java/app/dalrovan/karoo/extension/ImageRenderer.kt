package app.dalrovan.karoo.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import io.hammerhead.karooext.models.ViewConfig
import kotlin.math.sqrt

object ImageRenderer {

    /**
     * Renders one card image to [config]'s reported viewSize: the bitmap is scaled uniformly,
     * centered, and letterboxed/pillarboxed in black, or filled when the aspects nearly match.
     * [fallbackResId] is shown if no fetched card exists for [cardNumber].
     */
    fun renderCard(context: Context, cardNumber: Int, fallbackResId: Int, config: ViewConfig): Bitmap {
        val decodeOptions = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val fetched = CardStore.file(context, cardNumber)
        // A fetched file that fails to decode also falls back to the bundled resource.
        val src = (if (fetched.exists()) BitmapFactory.decodeFile(fetched.absolutePath, decodeOptions) else null)
            ?: BitmapFactory.decodeResource(context.resources, fallbackResId, decodeOptions)!!
        return letterbox(src, config)
    }

    private fun letterbox(src: Bitmap, config: ViewConfig): Bitmap {
        // Clamp to roughly 450k pixels so an oddly large view size can't OOM.
        var w = config.viewSize.first.coerceAtLeast(1)
        var h = config.viewSize.second.coerceAtLeast(1)
        val maxPixels = 450_000
        // One square-root factor on both sides keeps the aspect. For example, 1000x600 (600,000
        // px) gives s ≈ 0.866 and 866x519, which is 449,454 px.
        if (w * h > maxPixels) {
            val s = sqrt(maxPixels.toDouble() / (w * h).toDouble())
            w = (w * s).toInt().coerceAtLeast(1)
            h = (h * s).toInt().coerceAtLeast(1)
        }

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)

        // When the image aspect is within 15% of the view's, fill and crop instead of
        // letterboxing.
        val fitScale = minOf(w.toFloat() / src.width, h.toFloat() / src.height)
        val fillScale = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
        // Example for a 480x800 view: a 600x1000 source scales 0.8 both ways, ratio 1, so it
        // fills. An 800x600 source gives 0.6 against 1.33, ratio 2.2, so it fits with bars.
        val filling = fillScale / fitScale <= 1.15f
        val s = if (filling) fillScale else fitScale
        Log.d("ImagePage", "render view=${w}x$h src=${src.width}x${src.height} mode=${if (filling) "fill" else "fit"}")

        val drawW = src.width * s
        val drawH = src.height * s
        // When filling, these offsets go negative, so the overflow is cropped evenly on both
        // sides.
        val left = (w - drawW) / 2f
        val top = (h - drawH) / 2f
        canvas.drawBitmap(src, null, RectF(left, top, left + drawW, top + drawH), Paint(Paint.FILTER_BITMAP_FLAG))
        src.recycle()
        return out
    }
}
