// Stand-in for the Karoo system's library (karoo-ext): the messages that pass between the app and
// the Karoo system.
package io.hammerhead.karooext.models

/** How the Karoo system shows a view: its size in pixels, and whether it is a preview. */
data class ViewConfig(val viewSize: Pair<Int, Int>, val preview: Boolean)

/** An update that a view sends to its host. */
sealed interface ViewEffect

data class UpdateGraphicConfig(val showHeader: Boolean) : ViewEffect

data class ShowCustomStreamState(val message: String, val color: Int?) : ViewEffect

/** Asks the launcher to show the image at [url] as its background. */
data class ApplyLauncherBackground(val url: String)

sealed class RideState {
    object Idle : RideState()
    object Recording : RideState()
    data class Paused(val auto: Boolean) : RideState()
}

data class OnHttpResponse(val state: HttpResponseState) {
    data class MakeHttpRequest(val method: String, val url: String)
}

sealed class HttpResponseState {
    class Complete(val statusCode: Int, val body: ByteArray?) : HttpResponseState()
}
