/*
 * Lets a caller wait for a deferred job to finish, surfacing only its failure.
 */
package app.download

import kotlinx.coroutines.Deferred

public class ChannelDrainer(private val deferred: Deferred<*>) {

    // Waits for the deferred result and rethrows its failure; the value itself is dropped.
    public suspend fun drain() {
        deferred.await()
    }
}
