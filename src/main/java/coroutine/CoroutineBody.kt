/*
 * Limits concurrent download sessions with a semaphore and holds each permit until the job the
 * session recorded in its handle has finished.
 */
package coroutine

import app.download.JobHolder
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Runs download sessions, at most [limit] at once. The block may put the download's job in its
 * handle; a session ends only when that job has completed, also when the session is cancelled.
 */
class CoroutineBody(limit: Int) {
    private val permits = Semaphore(limit)

    suspend fun <T> execute(block: suspend (JobHolder) -> T): T = permits.withPermit {
        val handle = JobHolder()
        try {
            block(handle)
        } finally {
            // Joins under NonCancellable so a cancelled session still waits for the job and keeps
            // its permit until then; a block that never set a job skips the wait.
            withContext(NonCancellable) { handle.job?.join() }
        }
    }
}
