package id.landefen.free

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Draft writes run one at a time, in the order they were submitted. */
object DmDraftPersistenceQueue {
    private val writes = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (write in writes) runCatching { write() }
        }
    }

    fun submit(write: () -> Unit) {
        writes.trySend(write)
    }
}
