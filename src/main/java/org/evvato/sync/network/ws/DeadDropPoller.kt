package org.evvato.sync.network.ws

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.network.api.DropApi
import retrofit2.HttpException

/**
 * Periodic HTTP poller for group dead-drop messages.
 *
 * Every [POLL_INTERVAL_MS] the dead drops of all groups are fetched and
 * handed to the [MessagePipeline]; [pokeNow] wakes the loop early instead
 * of waiting for the full interval.
 */
@Singleton
class DeadDropPoller @Inject constructor(
    private val groupRepository: GroupRepository,
    private val messagePipeline: MessagePipeline,
    private val dropApi: DropApi,
) {
    /**
     * SupervisorJob keeps a cancelled or failed poll job from cancelling the scope, so start() can
     * launch again.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile
    private var job: Job? = null

    /** Conflated channel: any number of pokes coalesce into one wake-up. */
    private val pokeChannel = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        // Restarting cancels the previous loop first so two loops never poll concurrently.
        job?.cancel()
        job = scope.launch {
            // Short delay before the first poll after start.
            delay(INITIAL_DELAY_MS)
            while (isActive) {
                // A failing cycle must not end the loop; the next interval retries.
                try {
                    pollAll()
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG) Log.w(TAG, "Poll cycle failed: ${e.message}")
                }
                // Wake on either the next scheduled interval OR an out-of-band
                // poke. The outer `while` re-runs pollAll() either way.
                withTimeoutOrNull(POLL_INTERVAL_MS) { pokeChannel.receive() }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Wake the poll loop for an immediate poll; safe to call from any thread. */
    fun pokeNow() {
        // trySend on a conflated channel never suspends or fails while open; extra pokes before
        // the loop wakes collapse into one.
        pokeChannel.trySend(Unit)
    }

    private suspend fun pollAll() {
        val groupsWithDrops = try {
            groupRepository.getAllDeadDrops()
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.w(TAG, "getAllDeadDrops failed: ${e.message}")
            return
        }

        for (group in groupsWithDrops) {
            // Groups without a box id are skipped without a fetch.
            val boxId = group.dropBoxId ?: continue
            try {
                // The cursor is the last stored message timestamp; null on first fetch, so the
                // server decides how far back to return.
                val response = dropApi.fetch(boxId, since = group.dropLastFetchAt)
                if (response.messages.isEmpty()) continue

                var latestTs = group.dropLastFetchAt
                for (msg in response.messages) {
                    try {
                        messagePipeline.receiveDeadDropMessage(
                            groupId = group.id,
                            boxId = boxId,
                            encryptedPayloadBase64 = msg.payload,
                            serverTimestamp = msg.createdAt,
                        )
                    } catch (e: Exception) {
                        if (BuildConfig.DEBUG) Log.w(TAG, "receiveDeadDropMessage failed on box=${boxId.take(8)}: ${e.message}")
                    }
                    // The cursor advances even when the pipeline throws, so a message that fails
                    // to process is not fetched again on later polls.
                    latestTs = msg.createdAt
                }

                // Only persist when the cursor moved, sparing a repository write on polls that
                // return just already-seen messages.
                if (latestTs != null && latestTs != group.dropLastFetchAt) {
                    groupRepository.setDropLastFetchAt(group.id, latestTs)
                }
            } catch (e: HttpException) {
                // Any HTTP error leaves the cursor unchanged, so the same range is fetched again
                // next cycle.
                when (e.code()) {
                    404 -> {
                        // Skip this cycle and retry on the next tick; dropBoxId is
                        // deliberately left untouched.
                        if (BuildConfig.DEBUG) Log.i(TAG, "Box ${boxId.take(8)} returned 404; skipping")
                    }
                    else -> {
                        if (BuildConfig.DEBUG) Log.w(TAG, "HTTP ${e.code()} on box ${boxId.take(8)}")
                    }
                }
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) Log.w(TAG, "Fetch failed for ${boxId.take(8)}: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "DeadDropPoller"
        private const val POLL_INTERVAL_MS = 10_000L
        private const val INITIAL_DELAY_MS = 3_000L
    }
}
