// Stand-in for the Karoo system's library (karoo-ext), which no registry here serves. It has only
// the members that this app calls; the device's part is played by [deliverRideState].
package io.hammerhead.karooext

import android.content.Context
import android.net.Uri
import io.hammerhead.karooext.models.ApplyLauncherBackground
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.RideState
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class KarooSystemService(private val context: Context) {
    private val rideConsumers = ConcurrentHashMap<String, (RideState) -> Unit>()
    private val httpConsumers = ConcurrentHashMap.newKeySet<String>()

    /**
     * Reports a connection at once, without reaching any system, unlike karoo-ext, which binds to
     * the Karoo system service and reports once bound.
     */
    fun connect(onConnection: (Boolean) -> Unit) {
        services += this
        onConnection(true)
    }

    fun disconnect() {
        services -= this
    }

    /** Hands [effect] to the system. The launcher reads the background image from its URL. */
    fun dispatch(effect: ApplyLauncherBackground): Boolean {
        if (this !in services) return false
        return try {
            context.contentResolver.openInputStream(Uri.parse(effect.url))!!.use { it.readBytes() }.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /** Registers a consumer of the ride state, which the device delivers. */
    fun addConsumer(onEvent: (RideState) -> Unit): String =
        UUID.randomUUID().toString().also { rideConsumers[it] = onEvent }

    /** Performs [request] off the main thread and reports its one response, or an error. */
    fun addConsumer(
        request: OnHttpResponse.MakeHttpRequest,
        onError: (String) -> Unit,
        onEvent: (OnHttpResponse) -> Unit,
    ): String {
        val id = UUID.randomUUID().toString().also { httpConsumers += it }
        // Makes the request itself, in this process, unlike karoo-ext, which hands the request to
        // the Karoo system to make.
        thread(name = "karoo-http") {
            val response = try {
                val conn = URL(request.url).openConnection() as HttpURLConnection
                conn.requestMethod = request.method
                val status = conn.responseCode
                val body = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
                HttpResponseState.Complete(status, body)
            } catch (e: Exception) {
                if (id in httpConsumers) onError(e.toString())
                return@thread
            }
            if (id in httpConsumers) onEvent(OnHttpResponse(response))
        }
        return id
    }

    fun removeConsumer(id: String) {
        rideConsumers.remove(id)
        httpConsumers.remove(id)
    }

    companion object {
        /** The connected services. */
        private val services = ConcurrentHashMap.newKeySet<KarooSystemService>()

        /** The device's part: delivers [state] to the ride-state consumers of every connected service. */
        fun deliverRideState(state: RideState) {
            services.forEach { service -> service.rideConsumers.values.forEach { it(state) } }
        }
    }
}
