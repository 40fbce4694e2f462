/*
 * Checks how HealthConnectRepository.buildPayload turns Health Connect records into the sync JSON.
 * The tests cover activity type and name mapping, heart rate and cadence figures, the clamp on the
 * look-back window, and the rule that only granted record types are read. Records come from
 * HealthConnectTestData and are added through HealthConnectStandIn. Each payload call first
 * installs the granted permissions and then builds the payload with runBlocking.
 */
package nl.ralbetra.fitnova

import android.health.connect.datatypes.CyclingPedalingCadenceRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.StepsCadenceRecord
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord as SdkCyclingCadence
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import nl.ralbetra.fitnova.stubs.HealthConnectStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthConnectRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = HealthConnectRepository(context)
    private val healthConnect = HealthConnectStandIn(context)

    /**
     * Grants are installed on every call, so one test can build payloads from the same records
     * under different permission sets.
     */
    private fun payload(granted: Collection<String> = repository.permissions, days: Int = 30): JSONObject {
        healthConnect.install(granted)
        return runBlocking { repository.buildPayload(days) }
    }

    /**
     * Unpacks the activities array into a list, keeping payload order.
     */
    private fun JSONObject.activities() = getJSONArray("activities").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun exerciseTypesMapToActivityTypesAndDutchNames() {
        val types = listOf(
            ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING, ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING,
            ExerciseSessionType.EXERCISE_SESSION_TYPE_SWIMMING_POOL, ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING,
            ExerciseSessionType.EXERCISE_SESSION_TYPE_ROWING_MACHINE, ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING,
            ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA
        )
        // Session i starts i + 1 hours before runStart, so yoga (i = 6) is the oldest and comes
        // first. The titled run at runStart + 60 s is the newest and comes last.
        types.forEachIndexed { i, type -> healthConnect.add(run(type, title = null, start = runStart.minus(Duration.ofHours(i + 1L)))) }
        healthConnect.add(run(title = "Rondje park", start = runStart.plusSeconds(60)))

        val activities = payload().activities()
        // Yoga maps to other, the pool swim to swimming and the rowing machine to rowing.
        assertEquals(
            listOf("other", "strength", "rowing", "walking", "swimming", "cycling", "running", "running"),
            activities.map { it.getString("activity_type") }
        )
        // Untitled sessions get a Dutch default name for their type, while the titled run keeps
        // its own title.
        assertEquals(
            listOf("Smartwatchactiviteit", "Krachttraining", "Roeitraining", "Wandeling", "Zwemtraining", "Fietsrit", "Hardloopsessie", "Rondje park"),
            activities.map { it.getString("name") }
        )
        // Every external id has 36 characters, the length of a UUID string.
        activities.forEach { assertEquals(36, it.getString("external_id").length) }
    }

    @Test
    fun heartRateIsRoundedAndCyclingUsesPedallingCadenceOnlyWhenItHasSamples() {
        // Pedalling cadence is outside the repository's own permission set, so its read permission
        // is added here.
        val granted = repository.permissions + HealthPermission.getReadPermission(SdkCyclingCadence::class)
        val stepCadence = { start: Instant, rate: Double ->
            StepsCadenceRecord.Builder(meta(), start, start.plus(Duration.ofMinutes(30)), listOf(StepsCadenceRecord.StepsCadenceRecordSample(rate, start.plusSeconds(5)))).build()
        }
        val ride = run(ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING, start = runStart.plus(Duration.ofHours(1)))
        // The ride gets a steps cadence record of 60 but no pedalling samples yet.
        healthConnect.add(run(), heartRate(120, 121, 124), stepCadence(runStart, 170.0), ride, stepCadence(ride.startTime, 60.0))
        val (running, cycling) = payload(granted).activities()
        assertEquals(122, running.getInt("avg_heart_rate"))
        assertEquals(124, running.getInt("max_heart_rate"))
        assertEquals(170.0, running.getDouble("avg_cadence"), 0.0)
        // Without pedalling samples, the ride falls back to its step cadence of 60.
        assertEquals(60.0, cycling.getDouble("avg_cadence"), 0.0)

        healthConnect.add(CyclingPedalingCadenceRecord.Builder(meta(), ride.startTime, ride.endTime,
            listOf(CyclingPedalingCadenceRecord.CyclingPedalingCadenceRecordSample(88.0, ride.startTime))).build())
        // Once a pedalling sample of 88 lies inside the ride, it is used instead. The ride started
        // later, so it is the last activity.
        assertEquals(88.0, payload(granted).activities().last().getDouble("avg_cadence"), 0.0)
    }

    @Test
    fun theWindowIsClampedToOneToNinetyDays() {
        val now = Instant.now()
        // Each record's step count equals its age (1 hour, or 30, 80 or 100 days), so the returned
        // values show which records fell inside the window.
        listOf(1L, 30L, 80L, 100L).forEach { hoursOrDays ->
            val end = if (hoursOrDays == 1L) now.minus(Duration.ofHours(1)) else now.minus(Duration.ofDays(hoursOrDays))
            healthConnect.add(steps(hoursOrDays, end))
        }
        val values = { p: JSONObject -> p.getJSONArray("metrics").let { m -> (0 until m.length()).map { m.getJSONObject(it).getInt("value") }.toSet() } }
        // A window of 0 days is raised to 1, which keeps only the record that is one hour old.
        assertEquals(setOf(1), values(payload(days = 0)))
        // A window of 365 days is cut to 90, which drops the 100-day record.
        assertEquals(setOf(1, 30, 80), values(payload(days = 365)))
    }

    @Test
    fun onlyGrantedRecordTypesAreRead() {
        healthConnect.add(run(), heartRate(130), steps(900))
        // With only exercise read granted, the activity has no heart rate field, its steps are 0
        // and there are no metrics.
        val exerciseOnly = payload(listOf(HealthPermission.getReadPermission(androidx.health.connect.client.records.ExerciseSessionRecord::class)))
        val activity = exerciseOnly.activities().single()
        assertFalse(activity.has("avg_heart_rate"))
        assertEquals(0, activity.getInt("steps"))
        assertEquals(0, exerciseOnly.getJSONArray("metrics").length())

        val stepsOnly = payload(listOf(HealthPermission.getReadPermission(androidx.health.connect.client.records.StepsRecord::class)))
        // With only steps read granted, there are no activities, and the step metric id starts
        // with hc-steps-.
        assertEquals(0, stepsOnly.getJSONArray("activities").length())
        assertEquals("hc-steps-", stepsOnly.getJSONArray("metrics").getJSONObject(0).getString("external_id").take(9))
    }
}
