package app.dalrovan.karoo.extension

import android.content.Context
import android.util.Log
import app.dalrovan.karoo.Pairing
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.RideState
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the on-disk card images in step with the server: ride-start and resume
 * syncs fetch each card and swap it into [CardStore] when it changed.
 *
 * Each sync is one bounded HTTP request per card, made through the Karoo
 * system service.
 */
class CardSyncer(
    private val context: Context,
    private val karooSystem: KarooSystemService,
    private val scope: CoroutineScope,
) {

    private val syncLock = Mutex()

    /** Time of the last sync pass. Syncs run under syncLock and are rate-limited
     *  to one pass per [MIN_SYNC_GAP_MS]. */
    @Volatile private var lastSyncAt = 0L

    /** Last ride state seen, used to detect a resume from pause. */
    @Volatile private var lastState: RideState? = null

    /**
     * True once the ride-start sync has fired for the current ride. Reset when the
     * ride state returns to Idle.
     */
    @Volatile private var syncedThisRide = false

    /**
     * Subscribe to ride-state transitions: sync on the first recording of a fresh
     * ride, and on a resume from a manual pause.
     */
    fun start() {
        karooSystem.addConsumer(onEvent = { state: RideState ->
            val prev = lastState
            lastState = state
            if (state is RideState.Recording) {
                if (!syncedThisRide) {
                    // Set before the sync runs, so repeated Recording events don't launch again,
                    // even if that sync is then skipped. A ride first seen mid-ride gets this sync
                    // instead of a resume sync.
                    syncedThisRide = true
                    scope.launch { sync("ride-start") }
                } else if (prev is RideState.Paused && !prev.auto) {
                    // Resume from a manual pause; auto-pause resumes don't sync.
                    scope.launch { sync("resume") }
                }
            } else if (state is RideState.Idle) {
                syncedThisRide = false
            }
        })
    }

    /** One sync pass over all six slots. Safe to call concurrently — serialized via
     *  syncLock, and rate-limited to at most one pass per 30s. */
    suspend fun sync(reason: String) {
        // Skip when auto-sync is turned off.
        if (!CardStore.autoSyncEnabled(context)) return
        // No pairing, no cards to fetch.
        if (!Pairing.isPaired(context)) return
        syncLock.withLock {
            val now = System.currentTimeMillis()
            if (now - lastSyncAt < MIN_SYNC_GAP_MS) {
                Log.d(TAG, "autosync($reason): skipped, synced ${(now - lastSyncAt) / 1000}s ago")
                // This return leaves withLock, which releases the lock.
                return
            }
            // Set before fetching, so a pass whose requests all fail still blocks another pass for
            // 30s: a pass at t=0 makes one at t=20s log "synced 20s ago" and skip.
            lastSyncAt = now
            val code = Pairing.deviceCode(context)
            // Active cards first.
            val order = (1..6).sortedBy { !CardStore.isCardActive(it) }
            // Fetch all cards in parallel.
            val changed = coroutineScope {
                // sortedBy is stable and false sorts first, so with slots 3 and 5 active the
                // launch order is 3, 5, 1, 2, 4, 6.
                order.map { slot -> async { syncCard(code, slot) } }.awaitAll().count { it }
            }
            Log.d(TAG, "autosync($reason): done, $changed card(s) changed")
            // When anything changed, nudge one more re-render after a short delay.
            if (changed > 0) {
                // The delay runs under the lock, so a queued sync waits for the nudge and then
                // sees a recent lastSyncAt.
                delay(2_000)
                CardStore.bump()
                Log.d(TAG, "autosync: post-sync re-render nudge")
            }
        }
    }

    /**
     * Fetch one card and, only if it's a 200 with a non-empty body that actually
     * changed, write it to the slot file and poke [CardStore]. A 404 means the card
     * is blank on the server, so the local file is deleted.
     * Returns whether the slot changed or was removed.
     */
    suspend fun syncCard(code: String, slot: Int): Boolean {
        val url = Pairing.cardUrl(code, slot)
        val resp = httpGet(url) ?: return false
        val target = CardStore.file(context, slot)
        when (resp.statusCode) {
            200 -> {
                val body = resp.body ?: return false
                // An empty 200 body keeps the existing file.
                if (body.isEmpty()) return false
                // Skip the write when the server returns the bytes we already have.
                if (target.exists() && target.readBytes().contentEquals(body)) return false
                target.parentFile?.mkdirs()
                // Writing to a sibling temp file and renaming keeps readers from ever seeing a
                // half-written slot file; on a failed rename the old image stays.
                val tmp = File(target.parentFile, "${target.name}.tmp")
                tmp.writeBytes(body)
                if (!tmp.renameTo(target)) return false
                CardStore.bump()
                Log.d(TAG, "autosync: card $slot updated (${body.size} bytes)")
                return true
            }
            404 -> {
                // Blank card on the server — drop the stale local file.
                if (!target.exists()) return false
                target.delete()
                CardStore.bump()
                Log.d(TAG, "autosync: card $slot removed (blank on server)")
                return true
            }
            else -> return false
        }
    }

    /** Issue a one-shot HTTP GET, waiting for the Complete event; null on error or timeout. */
    private suspend fun httpGet(url: String): HttpResponseState.Complete? =
        withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
            // The isActive checks let only the first of error, completion or cancellation resume
            // the call; a later callback finds it inactive and is ignored.
            suspendCancellableCoroutine<HttpResponseState.Complete?> { cont ->
                var consumerId: String? = null
                consumerId = karooSystem.addConsumer(
                    OnHttpResponse.MakeHttpRequest("GET", url),
                    onError = { err: String ->
                        consumerId?.let(karooSystem::removeConsumer)
                        if (cont.isActive) cont.resume(null)
                    },
                    onEvent = { response: OnHttpResponse ->
                        val state = response.state
                        if (state is HttpResponseState.Complete) {
                            consumerId?.let(karooSystem::removeConsumer)
                            if (cont.isActive) cont.resume(state)
                        }
                    },
                )
                // On timeout or caller cancellation the request consumer is removed here, since
                // neither callback will have removed it.
                cont.invokeOnCancellation {
                    consumerId?.let(karooSystem::removeConsumer)
                }
            }
        }

    private companion object {
        private const val TAG = "ImagePage"
        private const val MIN_SYNC_GAP_MS = 30_000L
        /**
         * A request can take longer than the 30s gap; the lock keeps passes from overlapping.
         */
        private const val REQUEST_TIMEOUT_MS = 45_000L
    }
}
