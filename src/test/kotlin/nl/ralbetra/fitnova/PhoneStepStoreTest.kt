/*
 * Checks how PhoneStepStore turns cumulative sensor totals into today's steps, using the global
 * boot count to tell a reboot from a counter restart. It also checks how the store rolls past days
 * into a 14-day history for the sync payload.
 */
package nl.ralbetra.fitnova

import android.provider.Settings
import java.time.Duration
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PhoneStepStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = PhoneStepStore(context).apply { setEnabled(true) }
    private val today = LocalDate.now()

    /**
     * The store compares this boot count between readings to detect a reboot.
     */
    private fun boot(count: Int) = Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, count)

    /**
     * Maps each day in the payload's metrics to its step value.
     */
    private fun dailyTotals(): Map<String, Int> = store.buildPayload().getJSONArray("metrics").let { m ->
        (0 until m.length()).associate { m.getJSONObject(it).getString("day") to m.getJSONObject(it).getInt("value") }
    }

    @Test
    fun theFirstReadingIsABaselineAndALowerTotalWithoutRebootIsANewStart() {
        boot(1)
        assertEquals(0L, store.onSensorTotal(5_000))
        assertEquals(120L, store.onSensorTotal(5_120))
        // A lower total with the same boot count starts counting anew: 120 + 300 = 420.
        assertEquals(420L, store.onSensorTotal(300))
        // Switching off and on again takes a new baseline.
        store.setEnabled(false)
        store.setEnabled(true)
        // 900 is only the new baseline, so the count stays 420.
        assertEquals(420L, store.onSensorTotal(900))
    }

    @Test
    fun aRebootTodayCountsTheNewTotalAndOneOnAnotherDayDoesNot() {
        boot(1)
        store.onSensorTotal(5_000)
        store.onSensorTotal(5_100)
        boot(2)
        // After a reboot today the whole new total counts: 100 + 80 = 180.
        assertEquals(180L, store.onSensorTotal(80))
        // The phone now booted two days ago.
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        boot(3)
        // This boot is older than today, so 40 only becomes the baseline and 50 then adds 10.
        assertEquals(180L, store.onSensorTotal(40))
        assertEquals(190L, store.onSensorTotal(50))
    }

    @Test
    fun midnightRolloverKeepsFourteenDaysWithTheLargerValueAndNoZeroDays() {
        val yesterday = today.minusDays(1).toString()
        // History holds days 2 to 20 back at 100 steps per day back, and yesterday at 300, while
        // the current day is yesterday with 700 steps.
        val history = JSONObject((2..20L).associate { today.minusDays(it).toString() to it * 100 }).put(yesterday, 300)
        context.getSharedPreferences(PhoneStepStore.PREFS, 0).edit()
            .putString("history", history.toString()).putString("day", yesterday).putLong("steps", 700).commit()

        val totals = dailyTotals()
        assertEquals((0..13L).map { today.minusDays(it).toString() }.toSet(), totals.keys)
        // Rollover keeps the larger of the stored 300 and the carried 700, and days more than 13
        // back are dropped.
        assertEquals(700, totals[yesterday])
        assertEquals(0, totals[today.toString()])

        val empty = PhoneStepStore(context).also { it.setEnabled(true) }
        context.getSharedPreferences(PhoneStepStore.PREFS, 0).edit()
            .putString("history", "{}").putString("day", today.minusDays(3).toString()).putLong("steps", 0).commit()
        empty.rolloverIfNeeded()
        // A rolled-over day with 0 steps is not written to history, so only today appears.
        assertFalse(empty.hasData())
        assertEquals(setOf(today.toString()), dailyTotals().keys)
    }
}
