/*
 * Forwards only "pause" and "stop" actions to collectors; tryEmit drops one when the single-slot
 * buffer is full.
 */
package nl.ralbetra.fitnova

import kotlinx.coroutines.flow.MutableSharedFlow

object RouteControlEvents {
    val actions = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun emit(action: String?) {
        if (action == "pause" || action == "stop") actions.tryEmit(action)
    }
}
