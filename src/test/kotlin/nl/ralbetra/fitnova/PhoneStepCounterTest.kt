/*
 * Checks the phone step counter as the app runs it: the on/off button on HealthConnectActivity,
 * PhoneStepCounterService with its notification, the boot receiver, and the sync worker that posts
 * to a local FitNovaServer. Step totals are fed through a shadow step-counter sensor. WorkManager
 * runs in test mode, so a job waiting on constraints only runs once the test driver marks them
 * met. Each test grants its own permissions and sets the enabled flag or device token it needs
 * before starting anything.
 */
package nl.ralbetra.fitnova

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import nl.ralbetra.fitnova.stubs.FitNovaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhoneStepCounterTest {
    /**
     * Set before any component is created, so syncs post to this server.
     */
    private val server = FitNovaServer().also { System.setProperty("fitnova.baseUrl", it.baseUrl) }
    private val context = RuntimeEnvironment.getApplication()
    private val sensors = context.getSystemService(SensorManager::class.java)
    /**
     * Registered before the service starts, so the service finds a step counter to listen to.
     */
    private val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sensors).addSensor(it) }

    init {
        // Must run before any WorkManager.getInstance call in the tests.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun stop() = server.close()

    /**
     * Sends a cumulative step total, as the hardware counter reports it since boot, to every
     * registered listener.
     */
    private fun total(steps: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, floatArrayOf(steps)).build())

    /**
     * The service posts its notification under id 4312.
     */
    private fun notification(): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(4312)

    /**
     * Takes the intent the app last started a service with and runs onCreate and onStartCommand
     * with start id 1.
     */
    private fun startedService() = Robolectric.buildService(PhoneStepCounterService::class.java, shadowOf(context).nextStartedService)
        .create().startCommand(0, 1)

    @Test
    fun switchedOnFromTheScreenCountsShowsAndSyncsTodaysSteps() {
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        // A token the server issued, so the sync below is accepted.
        SecureStore(context).saveToken(server.issueDeviceToken())
        val screen = Robolectric.buildActivity(HealthConnectActivity::class.java).setup()
        val activity = screen.get()
        // Turning the counter on changes the button to the disable label and starts the service.
        activity.findViewById<TextView>(R.id.phoneStepButton).performClick()
        assertEquals("Telefoonstappen uitschakelen", activity.findViewById<TextView>(R.id.phoneStepButton).text)

        startedService()
        // The first total is only a baseline, so 11,250 minus 10,000 gives the 1,250 shown,
        // written with a Dutch thousands dot.
        total(10_000f)
        total(11_250f)
        assertEquals("1.250 telefoonstappen vandaag", notification().extras.getString(Notification.EXTRA_TEXT))
        // The status line is refreshed on resume, so pausing and resuming shows the new count.
        screen.pause().resume()
        assertEquals("Telefoonstappenteller staat aan: 1250 stappen vandaag.", activity.findViewById<TextView>(R.id.phoneStepStatus).text)

        activity.findViewById<TextView>(R.id.phoneStepSyncButton).performClick()
        val work = WorkManager.getInstance(context)
        // The sync button enqueues exactly one unique work under this name, which stays enqueued
        // until its constraints are marked met.
        val sync = work.getWorkInfosForUniqueWork("fitnova-phone-steps-sync-now").get().single().id
        // The phone is online.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(sync)
        waitUntil { work.getWorkInfoById(sync).get().state == WorkInfo.State.SUCCEEDED }
        // Exactly one metric is stored for the phone source, holding today's 1,250.
        val stored = server.metrics.getValue(PhoneStepStore.SOURCE).values.single()
        assertEquals(1250, stored.getInt("value"))
        screen.pause().resume()
        // After a successful sync, the status counts the one metric sent.
        assertTrue(activity.findViewById<TextView>(R.id.phoneStepSyncStatus).text.endsWith(": 1 telefoonstappen-meting(en)"))
    }

    /**
     * single() also checks that the name has exactly one work entry.
     */
    private fun uniqueWork(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().state

    @Test
    fun theNotificationsDisableActionStopsTheCounterAndSyncsOnceMore() {
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        PhoneStepStore(context).setEnabled(true)
        PhoneStepCounterService.start(context)
        val service = startedService()
        // The notification offers exactly one action, the disable one.
        val action = notification().actions.single()
        assertEquals("Uitschakelen", action.title)

        // Delivers that action's saved intent to the running service as a second start command.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(PhoneStepStore(context).isEnabled())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Disabling queues one last immediate sync and cancels the periodic one.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("fitnova-phone-steps-sync-now"))
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("fitnova-phone-steps-sync"))
    }

    @Test
    fun theBootReceiverRestartsOnlyAnEnabledCounterAfterABootOrUpdate() {
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val store = PhoneStepStore(context)
        store.setEnabled(true)
        // An unrelated broadcast is ignored even while the counter is on, and a boot while it is
        // off starts nothing.
        PhoneStepBootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        store.setEnabled(false)
        PhoneStepBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(context).nextStartedService)

        store.setEnabled(true)
        // Sent as a real broadcast, so the receiver is reached through its manifest registration
        // and starts the service because the counter is enabled.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PhoneStepCounterService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        // A restart also schedules the periodic sync.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("fitnova-phone-steps-sync"))
    }

    @Test
    fun theWorkerSucceedsWithoutPairingAndRetriesWhenTheServerRefuses() = runBlocking {
        PhoneStepStore(context).setEnabled(true)
        // Builds a fresh worker for each doWork call.
        val worker = { TestListenableWorkerBuilder<PhoneStepSyncWorker>(context).build() }
        // Without any saved token there is nothing to sync to, and the worker still reports
        // success.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        SecureStore(context).saveToken("not-issued")
        // The server answers 401 for a token it never issued; the worker asks to retry, nothing is
        // stored and the last-sync time stays 0.
        assertEquals(ListenableWorker.Result.retry(), worker().doWork())
        assertTrue(server.metrics.isEmpty())
        assertEquals(0L, PhoneStepStore(context).lastSync())
    }
}
