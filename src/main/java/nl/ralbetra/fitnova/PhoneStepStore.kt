/*
 * Keeps a per-day phone step count in private shared preferences by turning the cumulative
 * step-counter sensor total into daily increments, and builds an upload payload from it. Each
 * sensor reading goes through onSensorTotal, which first calls rolloverIfNeeded so that a change
 * of calendar day moves the running count into a JSON history of at most 14 days before new steps
 * are added. buildPayload and hasData read that history merged with today's count through
 * dailyTotals. Sync and enqueue timestamps are stored alongside so a background worker can
 * throttle and report uploads.
 */
package nl.ralbetra.fitnova

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

class PhoneStepStore(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_ENABLED, enabled)
            // The stored flag is read before this edit is applied, so the baseline is reset only
            // on a false-to-true switch; the next sensor reading then records a new baseline and
            // adds zero steps.
            if (enabled && !prefs.getBoolean(KEY_ENABLED, false)) {
                putBoolean(KEY_INITIALIZED, false)
            }
        }
        rolloverIfNeeded()
    }

    @Synchronized
    fun todaySteps(): Long {
        rolloverIfNeeded()
        return prefs.getLong(KEY_STEPS, 0L).coerceAtLeast(0L)
    }

    @Synchronized
    fun onSensorTotal(sensorTotal: Long): Long {
        rolloverIfNeeded()
        val total = sensorTotal.coerceAtLeast(0L)
        val bootMarker = bootMarker()
        val initialized = prefs.getBoolean(KEY_INITIALIZED, false)
        // On first use these defaults equal the current reading, so a missing baseline never turns
        // the whole sensor total into steps.
        val lastTotal = prefs.getLong(KEY_LAST_SENSOR_TOTAL, total)
        val lastBoot = prefs.getLong(KEY_BOOT_MARKER, bootMarker)
        // After a reboot the sensor counts from zero again; only count those steps if the boot happened today.
        val delta = when {
            !initialized -> 0L
            // Example: the boot marker changed and the boot was today, and the sensor now reports
            // 300, so all 300 are added.
            bootMarker != lastBoot && bootLocalDate() == LocalDate.now(zone()) -> total
            bootMarker != lastBoot -> 0L
            // Example: last 1200, now 1350 gives 150. A total below the last one without a boot
            // change is taken as a restarted counter, so the total itself is added.
            total >= lastTotal -> total - lastTotal
            else -> total
        }
        val updated = (prefs.getLong(KEY_STEPS, 0L) + delta).coerceAtLeast(0L)
        // Baseline and boot marker are written on every reading, including the uninitialized case,
        // so the next reading measures from this one.
        prefs.edit {
            putBoolean(KEY_INITIALIZED, true)
            putLong(KEY_LAST_SENSOR_TOTAL, total)
            putLong(KEY_BOOT_MARKER, bootMarker)
            putLong(KEY_STEPS, updated)
        }
        return updated
    }

    @Synchronized
    fun rolloverIfNeeded() {
        val today = LocalDate.now(zone()).toString()
        val storedDay = prefs.getString(KEY_DAY, null)
        // With no stored day there is nothing to archive, so the count simply starts at zero for
        // today.
        if (storedDay.isNullOrBlank()) {
            prefs.edit {
                putString(KEY_DAY, today)
                putLong(KEY_STEPS, 0L)
            }
            return
        }
        if (storedDay == today) return
        val history = readHistory()
        val previousSteps = prefs.getLong(KEY_STEPS, 0L).coerceAtLeast(0L)
        // Only positive counts are archived, and maxOf keeps the larger value if the day is
        // already in history, so a repeated rollover never lowers a stored day.
        if (previousSteps > 0L) history[storedDay] = maxOf(history[storedDay] ?: 0L, previousSteps)
        // Keys are yyyy-MM-dd strings, which sort in date order, so takeLast keeps the 14 most
        // recent days.
        val trimmed = history.toSortedMap()
            .entries
            .toList().takeLast(HISTORY_DAYS)
            .associate { it.key to it.value }
        prefs.edit {
            putString(KEY_HISTORY, JSONObject(trimmed).toString())
            putString(KEY_DAY, today)
            putLong(KEY_STEPS, 0L)
        }
    }

    fun buildPayload(): JSONObject {
        val metrics = JSONArray()
        val today = LocalDate.now(zone()).toString()
        // Today is stamped with the current instant and past days with local noon; an unparsable
        // day falls back to now. The external_id is fixed per day, so uploading the same day again
        // carries the same identifier.
        dailyTotals().toSortedMap().forEach { (day, steps) ->
            val recordedAt = if (day == today) {
                Instant.now()
            } else {
                runCatching {
                    LocalDate.parse(day)
                        .atTime(LocalTime.NOON)
                        .atZone(zone())
                        .toInstant()
                }.getOrDefault(Instant.now())
            }
            metrics.put(
                JSONObject().apply {
                    put("external_id", "phone-steps-$day")
                    put("type", METRIC_TYPE)
                    put("value", steps)
                    put("unit", "steps")
                    put("recorded_at", recordedAt.toString())
                    put("day", day)
                    put("aggregation", "daily_cumulative")
                    put("sensor", "TYPE_STEP_COUNTER")
                }
            )
        }
        return JSONObject().apply {
            put("source", SOURCE)
            put(
                "device",
                JSONObject().apply {
                    // The build fingerprint is truncated to at most 180 characters.
                    put("id", Build.FINGERPRINT.take(180))
                    put("name", "${Build.MANUFACTURER} ${Build.MODEL} telefoon".trim())
                    put("type", "android_phone_step_counter")
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                }
            )
            put("activities", JSONArray())
            put("metrics", metrics)
            put("synced_at", Instant.now().toString())
        }
    }

    @Synchronized
    fun hasData(): Boolean = dailyTotals().values.any { it > 0L }

    fun lastSync(): Long = prefs.getLong(KEY_LAST_SYNC, 0L)

    fun lastSyncMessage(): String = prefs.getString(KEY_LAST_SYNC_MESSAGE, "").orEmpty()

    fun markSynced(message: String) {
        prefs.edit {
            putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            putString(KEY_LAST_SYNC_MESSAGE, message)
        }
    }

    fun shouldEnqueueSync(minIntervalMs: Long): Boolean =
        System.currentTimeMillis() - prefs.getLong(KEY_LAST_ENQUEUE, 0L) >= minIntervalMs

    fun markSyncEnqueued() {
        prefs.edit { putLong(KEY_LAST_ENQUEUE, System.currentTimeMillis()) }
    }

    @Synchronized
    private fun dailyTotals(): MutableMap<String, Long> {
        rolloverIfNeeded()
        val history = readHistory()
        // Today's running count is merged only into this in-memory copy; the stored history
        // changes only on rollover.
        val day = prefs.getString(KEY_DAY, LocalDate.now(zone()).toString())
            ?: LocalDate.now(zone()).toString()
        history[day] = maxOf(history[day] ?: 0L, prefs.getLong(KEY_STEPS, 0L).coerceAtLeast(0L))
        return history.toSortedMap().entries.toList().takeLast(HISTORY_DAYS).associate { it.key to it.value }.toMutableMap()
    }

    private fun readHistory(): MutableMap<String, Long> {
        val json = runCatching { JSONObject(prefs.getString(KEY_HISTORY, "{}") ?: "{}") }
            .getOrDefault(JSONObject())
        val result = mutableMapOf<String, Long>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.optLong(key, 0L)
            // Keys that are not in the nnnn-nn-nn form and negative values are dropped; optLong
            // yields 0 for a non-numeric value.
            if (key.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && value >= 0L) result[key] = value
        }
        return result
    }

    // Falls back to the boot time in minutes when the boot count is unavailable.
    private fun bootMarker(): Long = runCatching {
        // onSensorTotal compares this with the stored marker. The boot count changes only across a
        // reboot, while the fallback minute value can also shift when the wall clock is adjusted.
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT).toLong()
    }.getOrElse { (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L }

    /**
     * The boot instant is the current wall-clock time minus the time elapsed since boot.
     */
    private fun bootLocalDate(): LocalDate = Instant.ofEpochMilli(
        System.currentTimeMillis() - SystemClock.elapsedRealtime()
    ).atZone(zone()).toLocalDate()

    private fun zone(): ZoneId = ZoneId.systemDefault()

    companion object {
        const val PREFS = "fitnova_phone_steps"
        const val METRIC_TYPE = "phone_steps"
        const val SOURCE = "phone_sensor"
        private const val HISTORY_DAYS = 14
        private const val KEY_ENABLED = "enabled"
        private const val KEY_INITIALIZED = "sensor_initialized"
        private const val KEY_LAST_SENSOR_TOTAL = "last_sensor_total"
        private const val KEY_BOOT_MARKER = "boot_marker"
        private const val KEY_STEPS = "steps"
        private const val KEY_DAY = "day"
        private const val KEY_HISTORY = "history"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_LAST_SYNC_MESSAGE = "last_sync_message"
        private const val KEY_LAST_ENQUEUE = "last_enqueue"

        fun hasStepCounterSensor(context: Context): Boolean {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
        }

        fun hasActivityRecognitionPermission(context: Context): Boolean {
            // Below Android 10 activity recognition is not a runtime permission, so it counts as
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
