/*
 * Checks two small public helpers: RouteControlEvents passes on only the pause and stop actions,
 * and ActivityTransitionFactory keeps its activity and transition types.
 */
package nl.ralbetra.fitnova

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    @Test
    fun routeControlEventsPassOnlyPauseAndStop() = runBlocking {
        val received = mutableListOf<String>()
        // UNDISPATCHED starts collecting before the first emit, so no early value is missed.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { RouteControlEvents.actions.collect { received += it } }
        listOf("pause", "resume", null, "stop", "start").forEach {
            RouteControlEvents.emit(it)
            // Yielding lets the collector take each value before the next emit.
            kotlinx.coroutines.yield()
        }
        collector.cancel()
        assertEquals(listOf("pause", "stop"), received)
    }

    @Test
    fun activityTransitionFactoryKeepsBothArguments() {
        val transition = ActivityTransitionFactory.create(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        assertEquals(DetectedActivity.RUNNING, transition.activityType)
        assertEquals(ActivityTransition.ACTIVITY_TRANSITION_EXIT, transition.transitionType)
    }
}
