/*
 * Builds platform Health Connect records for tests around one run window: runStart, set three
 * hours before the file's class loads, and runEnd, 30 minutes later. meta() gives every record a
 * fresh random id and the same data origin package.
 */
package nl.ralbetra.fitnova

import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.ExerciseRoute
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** Platform records, as Health Connect's data store holds them. */
fun meta(id: String = UUID.randomUUID().toString()): Metadata =
    Metadata.Builder().setId(id).setDataOrigin(DataOrigin.Builder().setPackageName("com.example.watch").build()).build()

/**
 * This is evaluated once, when the file's class loads, so all helpers and tests in a run share the
 * same instants.
 */
val runStart: Instant = Instant.now().minus(Duration.ofHours(3))
val runEnd: Instant = runStart.plus(Duration.ofMinutes(30))

/**
 * The route lists the +60 s point before the +30 s point, so 52.08, 5.11 only comes first after a
 * sort by time.
 */
fun run(type: Int = ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING, title: String? = "Ochtendloop", start: Instant = runStart) =
    ExerciseSessionRecord.Builder(meta(), start, start.plus(Duration.ofMinutes(30)), type)
        .apply { title?.let { setTitle(it) } }
        .setRoute(ExerciseRoute(listOf(
            ExerciseRoute.Location.Builder(start.plusSeconds(60), 52.09, 5.12).build(),
            ExerciseRoute.Location.Builder(start.plusSeconds(30), 52.08, 5.11).build()
        )))
        .build()

/**
 * Sample i falls 60 × (i + 1) seconds after runStart, so at most 30 samples stay inside the
 * 30-minute window.
 */
fun heartRate(vararg bpm: Long) = HeartRateRecord.Builder(meta(), runStart, runEnd,
    bpm.mapIndexed { i, value -> HeartRateRecord.HeartRateSample(value, runStart.plusSeconds(60L * (i + 1))) }).build()

/**
 * The record spans the 30 minutes that end at end, which lets tests place step totals at chosen
 * ages.
 */
fun steps(count: Long, end: Instant = runEnd) = StepsRecord.Builder(meta(), end.minus(Duration.ofMinutes(30)), end, count).build()
