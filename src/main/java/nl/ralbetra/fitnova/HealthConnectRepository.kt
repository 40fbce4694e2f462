/*
 * Reads the user's Health Connect data for a recent window and turns it into one JSON payload of
 * exercise activities and standalone metrics, tagged with details of the device. Callers check
 * sdkStatus or isAvailable, request the permissions set, then call buildPayload, which throws if
 * Health Connect is unavailable. buildPayload reads the granted permissions once and passes that
 * set down, and each record read is gated on it. A record type the user did not grant is left out,
 * or reported as zero. Each exercise session is expanded by activityJson into totals, averages and
 * a route, while addGeneralMetrics flattens the window's records into uniform entries through
 * metric.
 */
package nl.ralbetra.fitnova

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

class HealthConnectRepository(private val context: Context) {
    /**
     * Created lazily, so constructing the repository does not touch Health Connect. The paths that
     * use the client check isAvailable first, either directly or through buildPayload.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * The set handed to the permission request. Reads only happen for types found in the granted
     * set, so removing an entry here silently drops that data from the payload. The last two
     * entries are plain permission strings rather than record-type read permissions.
     */
    val permissions = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(SpeedRecord::class),
        HealthPermission.getReadPermission(PowerRecord::class),
        HealthPermission.getReadPermission(StepsCadenceRecord::class),
        HealthPermission.getReadPermission(ElevationGainedRecord::class),
        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
        "android.permission.health.READ_HEALTH_DATA_HISTORY"
    )

    /**
     * Queried on every call and not cached, so isAvailable reflects the current install state each
     * time it is read.
     */
    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)
    val isAvailable: Boolean get() = sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    /**
     * Returns an empty set when Health Connect is unavailable instead of touching the client.
     * Every granted check then fails and no reads happen.
     */
    suspend fun grantedPermissions(): Set<String> = if (isAvailable) client.permissionController.getGrantedPermissions() else emptySet()
    /**
     * Only the exercise-session read permission counts as core. All other record types are
     * optional and only add detail.
     */
    suspend fun hasCorePermissions(): Boolean = grantedPermissions().containsAll(setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class)))
    fun settingsIntent(): Intent = HealthConnectClient.getHealthConnectManageDataIntent(context)

    /**
     * The window ends now and reaches back days, clamped to 1..90. For example, 0 gives a one-day
     * window and 365 gives a 90-day window.
     */
    suspend fun buildPayload(days: Int = 30): JSONObject {
        // Kotlin's check throws IllegalStateException with this message, so callers must handle an
        // unavailable SDK.
        check(isAvailable) { "Health Connect is niet beschikbaar." }
        val end = Instant.now()
        val start = end.minus(Duration.ofDays(days.coerceIn(1, 90).toLong()))
        val range = TimeRangeFilter.between(start, end)
        val granted = grantedPermissions()
        val activities = JSONArray()

        // Sessions are sorted by start time before expansion, so activities appear in
        // chronological order. Each session triggers its own set of reads inside activityJson, so
        // reads grow with the number of sessions.
        if (granted.contains(HealthPermission.getReadPermission(ExerciseSessionRecord::class))) {
            val sessions = client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, range, pageSize = 1000)).records
            sessions.sortedBy { it.startTime }.forEach { session -> activities.put(activityJson(session, granted)) }
        }

        val metrics = JSONArray()
        addGeneralMetrics(metrics, range, granted)

        return JSONObject().apply {
            put("source", "health_connect")
            put("device", JSONObject().apply {
                // The build fingerprint, cut to at most 180 characters, serves as the device id.
                put("id", Build.FINGERPRINT.take(180))
                // trim removes the separating space when one of the two parts is empty.
                put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                put("type", "android_health_connect")
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
            })
            put("activities", activities)
            put("metrics", metrics)
            // Taken after all reads, so it is slightly later than the end of the query window.
            put("synced_at", Instant.now().toString())
        }
    }

    /**
     * Every read is limited to the session's own start-end range. Totals are summed across
     * records, and sample series are flattened across records. A type without permission yields 0
     * or an empty list. An empty list makes the matching avg/max keys absent rather than zero.
     */
    private suspend fun activityJson(session: ExerciseSessionRecord, granted: Set<String>): JSONObject {
        val start = session.startTime
        val end = session.endTime
        val range = TimeRangeFilter.between(start, end)

        val heartRates = if (granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) {
            client.readRecords(ReadRecordsRequest(HeartRateRecord::class, range, pageSize = 1000)).records.flatMap { it.samples }.map { it.beatsPerMinute.toDouble() }
        } else emptyList()

        val distance = if (granted.contains(HealthPermission.getReadPermission(DistanceRecord::class))) {
            client.readRecords(ReadRecordsRequest(DistanceRecord::class, range, pageSize = 1000)).records.sumOf { it.distance.inMeters }
        } else 0.0

        val calories = if (granted.contains(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))) {
            client.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, range, pageSize = 1000)).records.sumOf { it.energy.inKilocalories }
        } else 0.0

        val steps = if (granted.contains(HealthPermission.getReadPermission(StepsRecord::class))) {
            client.readRecords(ReadRecordsRequest(StepsRecord::class, range, pageSize = 1000)).records.sumOf { it.count }
        } else 0L

        val elevation = if (granted.contains(HealthPermission.getReadPermission(ElevationGainedRecord::class))) {
            client.readRecords(ReadRecordsRequest(ElevationGainedRecord::class, range, pageSize = 1000)).records.sumOf { it.elevation.inMeters }
        } else 0.0

        val speeds = if (granted.contains(HealthPermission.getReadPermission(SpeedRecord::class))) {
            // Converts m/s to km/h. For example, 5 m/s becomes 18 km/h.
            client.readRecords(ReadRecordsRequest(SpeedRecord::class, range, pageSize = 1000)).records.flatMap { it.samples }.map { it.speed.inMetersPerSecond * 3.6 }
        } else emptyList()

        val powers = if (granted.contains(HealthPermission.getReadPermission(PowerRecord::class))) {
            client.readRecords(ReadRecordsRequest(PowerRecord::class, range, pageSize = 1000)).records.flatMap { it.samples }.map { it.power.inWatts }
        } else emptyList()

        val stepsCadence = if (granted.contains(HealthPermission.getReadPermission(StepsCadenceRecord::class))) {
            client.readRecords(ReadRecordsRequest(StepsCadenceRecord::class, range, pageSize = 1000)).records.flatMap { it.samples }.map { it.rate }
        } else emptyList()
        val cyclingCadence = if (granted.contains(HealthPermission.getReadPermission(CyclingPedalingCadenceRecord::class))) {
            client.readRecords(ReadRecordsRequest(CyclingPedalingCadenceRecord::class, range, pageSize = 1000)).records.flatMap { it.samples }.map { it.revolutionsPerMinute }
        } else emptyList()
        // Cycling cadence is used only for cycling sessions that actually have pedaling samples.
        // Every other case, including cycling without pedaling samples, falls back to steps
        // cadence, which may also be empty.
        val cadence = if (exerciseType(session.exerciseType) == "cycling" && cyclingCadence.isNotEmpty()) cyclingCadence else stepsCadence

        val route = JSONArray()
        val routeResult = session.exerciseRouteResult
        // A route is added only when the result carries data. Otherwise the payload gets an empty
        // route array. Points are ordered by timestamp.
        if (routeResult is ExerciseRouteResult.Data) {
            routeResult.exerciseRoute.route.sortedBy { it.time }.forEach { point ->
                route.put(JSONObject().apply {
                    put("lat", point.latitude)
                    put("lng", point.longitude)
                    put("ts", point.time.toString())
                    point.altitude?.let { put("altitude", it.inMeters) }
                    point.horizontalAccuracy?.let { put("accuracy", it.inMeters) }
                })
            }
        }

        // Clamped so a session whose end precedes its start reports 0 seconds instead of a
        // negative value.
        val durationSec = Duration.between(start, end).seconds.coerceAtLeast(0)
        return JSONObject().apply {
            val sourcePackage = session.metadata.dataOrigin.packageName
            // Falls back to a composite id when the record id is blank. The fallback is built from
            // the package, the start time in epoch milliseconds and the exercise type code, so the
            // same session maps to the same id on every sync.
            val stableExternalId = session.metadata.id.ifBlank { "$sourcePackage-${start.toEpochMilli()}-${session.exerciseType}" }
            put("external_id", stableExternalId)
            put("name", session.title ?: exerciseName(session.exerciseType))
            put("activity_type", exerciseType(session.exerciseType))
            put("started_at", start.toString())
            put("completed_at", end.toString())
            put("duration_sec", durationSec)
            // Set equal to the total duration. No pause detection is done here.
            put("moving_duration_sec", durationSec)
            put("distance_m", distance)
            put("calories_kcal", calories)
            put("steps", steps)
            put("elevation_gain_m", elevation)
            if (heartRates.isNotEmpty()) {
                // The average is rounded to the nearest whole bpm. For example, samples 120 and
                // 121 average 120.5, which rounds to 121.
                put("avg_heart_rate", heartRates.average().roundToInt())
                // The list is non-empty inside this branch, so the fallback 0 is never reached.
                put("max_heart_rate", heartRates.maxOrNull()?.roundToInt() ?: 0)
            }
            if (speeds.isNotEmpty()) {
                put("avg_speed_kmh", speeds.average())
                put("max_speed_kmh", speeds.maxOrNull() ?: 0.0)
            }
            if (powers.isNotEmpty()) {
                put("avg_power_w", powers.average())
                put("max_power_w", powers.maxOrNull() ?: 0.0)
            }
            if (cadence.isNotEmpty()) put("avg_cadence", cadence.average())
            put("route", route)
            put("metadata", JSONObject().apply {
                put("health_connect_origin", session.metadata.dataOrigin.packageName)
                put("exercise_type_code", session.exerciseType)
                // An empty string stands in for missing notes, so the key is always present.
                put("notes", session.notes ?: "")
            })
        }
    }

    /**
     * Reads every record in the whole window, including those that overlap exercise sessions. Each
     * record becomes one metric entry. Interval records are stamped with their end time, and
     * instant records are stamped with their single time.
     */
    private suspend fun addGeneralMetrics(out: JSONArray, range: TimeRangeFilter, granted: Set<String>) {
        if (granted.contains(HealthPermission.getReadPermission(StepsRecord::class))) {
            client.readRecords(ReadRecordsRequest(StepsRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("steps", it.count.toDouble(), "steps", it.endTime, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class))) {
            client.readRecords(ReadRecordsRequest(ActiveCaloriesBurnedRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("active_calories", it.energy.inKilocalories, "kcal", it.endTime, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(DistanceRecord::class))) {
            client.readRecords(ReadRecordsRequest(DistanceRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("distance_m", it.distance.inMeters, "m", it.endTime, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(RestingHeartRateRecord::class))) {
            client.readRecords(ReadRecordsRequest(RestingHeartRateRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("resting_heart_rate", it.beatsPerMinute.toDouble(), "bpm", it.time, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(Vo2MaxRecord::class))) {
            client.readRecords(ReadRecordsRequest(Vo2MaxRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("vo2max", it.vo2MillilitersPerMinuteKilogram, "ml/kg/min", it.time, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class))) {
            client.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, range, pageSize = 1000)).records.forEach {
                out.put(metric("hrv_rmssd", it.heartRateVariabilityMillis, "ms", it.time, it.metadata.id))
            }
        }
        if (granted.contains(HealthPermission.getReadPermission(SleepSessionRecord::class))) {
            client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, range, pageSize = 1000)).records.forEach {
                // Minutes are truncated to whole minutes and clamped at zero. For example, a sleep
                // of 7 h 59 min 50 s gives 479.
                val mins = Duration.between(it.startTime, it.endTime).toMinutes().toDouble().coerceAtLeast(0.0)
                out.put(metric("sleep_minutes", mins, "min", it.endTime, it.metadata.id))
            }
        }
    }

    /**
     * The external id joins the metric type with the record id, so repeated syncs of the same
     * record produce the same id. The prefix keeps ids of different types distinct.
     */
    private fun metric(type: String, value: Double, unit: String, time: Instant, id: String): JSONObject = JSONObject().apply {
        put("external_id", "hc-$type-$id")
        put("type", type)
        put("value", value)
        put("unit", unit)
        put("recorded_at", time.toString())
    }

    // Maps Health Connect exercise type codes to the activity types used in the payload
    private fun exerciseType(type: Int): String = when (type) {
        // Several codes collapse into one category, for example treadmill running is reported as
        // running. Codes not listed here become "other".
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS, ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength"
        else -> "other"
    }

    /**
     * Derived from exerciseType, so the fallback session name always matches the reported
     * activity_type. Any unmapped type gets the generic label.
     */
    private fun exerciseName(type: Int): String = when (exerciseType(type)) {
        "running" -> "Hardloopsessie"
        "cycling" -> "Fietsrit"
        "swimming" -> "Zwemtraining"
        "walking" -> "Wandeling"
        "rowing" -> "Roeitraining"
        "strength" -> "Krachttraining"
        else -> "Smartwatchactiviteit"
    }
}
