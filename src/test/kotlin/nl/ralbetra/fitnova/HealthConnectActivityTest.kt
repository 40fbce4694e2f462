/*
 * Drives HealthConnectActivity under Robolectric, with a FitNovaServer and with records put into
 * Health Connect through HealthConnectStandIn. The tests press buttons, feed scan results back
 * through the shadow activity, and read the status TextViews, which are the outcomes the activity
 * exposes. Status checks and syncs finish off the main thread, so those tests wait on the text
 * before asserting.
 */
package nl.ralbetra.fitnova

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import nl.ralbetra.fitnova.stubs.FitNovaServer
import nl.ralbetra.fitnova.stubs.HealthConnectStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class HealthConnectActivityTest {
    /**
     * Field initialisers run before any test body, so the property points at this server before
     * the activity is built.
     */
    private val server = FitNovaServer().also { System.setProperty("fitnova.baseUrl", it.baseUrl) }
    private val context = RuntimeEnvironment.getApplication()
    private val healthConnect = HealthConnectStandIn(context)

    @After
    fun stop() = server.close()

    /**
     * setup() drives create, start and resume, so the status refresh in onResume has already been
     * started on return.
     */
    private fun launch() = Robolectric.buildActivity(HealthConnectActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.scan(contents: String?) {
        findViewById<TextView>(R.id.scanQrButton).performClick()
        // The scan contract starts its screen for a result. That request is taken here and
        // answered, so scanQr runs as it would after a real scan.
        val scan = shadowOf(this).nextStartedActivityForResult
        val data = contents?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
        // Null contents are answered as a cancel with no data, which reaches the callback as null
        // contents.
        shadowOf(this).receiveResult(scan.intent, if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    @Test
    fun scanPairsAndSyncStoresHealthConnectDataOnTheServer() {
        // The records and grants are in place before launch, so the first sync can read them.
        healthConnect.add(run(), heartRate(120, 121, 124), steps(2500))
        healthConnect.install(HealthConnectRepository(context).permissions)
        val activity = launch()
        // The token comes from the server itself, so the later upload is accepted.
        activity.scan(server.issueDeviceToken())
        assertEquals("Gekoppeld met je FitNova-account.", activity.text(R.id.pairStatus))

        activity.findViewById<TextView>(R.id.syncButton).performClick()
        // The upload runs on Dispatchers.IO, so the test waits for the status text to change.
        waitUntil { activity.text(R.id.syncStatus).startsWith("Gesynchroniseerd") }

        assertEquals("Gesynchroniseerd: 1 activiteit(en), 1 meting(en).", activity.text(R.id.syncStatus))
        val stored = server.activities.getValue("health_connect").values.single()
        assertEquals("Ochtendloop", stored.getString("name"))
        // The mean of 120, 121 and 124 is 121.67, which rounds to 122.
        assertEquals(122, stored.getInt("avg_heart_rate"))
        assertEquals(2500, stored.getInt("steps"))
        // The route is sorted by time.
        assertEquals(52.08, stored.getJSONArray("route").getJSONObject(0).getDouble("lat"), 0.0)
        assertEquals(2500.0, server.metrics.getValue("health_connect").values.single().getDouble("value"), 0.0)
    }

    @Test
    fun scanButtonOpensTheScanScreenWithItsPrompt() {
        launch().findViewById<TextView>(R.id.scanQrButton).performClick()
        // The scan screen's intent is taken from the application's started-activity queue, and
        // CaptureActivity is built from it to show the prompt.
        val intent = shadowOf(context).nextStartedActivity
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()
        assertEquals("Scan de koppelcode uit FitNova", scanner.text(com.google.zxing.client.android.R.id.zxing_status_view))
    }

    @Test
    fun unpairedSyncAsksToPairAndSendsNothing() {
        healthConnect.add(steps(10))
        healthConnect.install(HealthConnectRepository(context).permissions)
        val activity = launch()
        activity.findViewById<TextView>(R.id.syncButton).performClick()
        // With no token, syncHealthConnect returns before launching anything, so the text is
        // already set and no upload happens.
        assertEquals("Koppel eerst met de QR-code uit FitNova.", activity.text(R.id.syncStatus))
        assertTrue(server.metrics.isEmpty())
    }

    @Test
    fun cancelledScanKeepsThePairingAndDisconnectClearsIt() {
        val activity = launch()
        activity.scan(null)
        assertEquals("Geen QR-code gelezen; de koppeling is niet gewijzigd.", activity.text(R.id.pairStatus))
        // A cancelled scan must not save anything.
        assertFalse(SecureStore(context).isPaired())

        activity.scan("fn-device-1")
        // An empty scan is refused, so the earlier token stays.
        activity.scan("")
        assertEquals("fn-device-1", SecureStore(context).token())
        activity.findViewById<TextView>(R.id.disconnectButton).performClick()
        assertFalse(SecureStore(context).isPaired())
        assertTrue(activity.text(R.id.pairStatus).startsWith("Ontkoppeld."))
    }

    @Test
    fun syncShowsTheErrorWhenHealthConnectIsUnavailable() {
        // With the healthconnect service unavailable, the status line reports it, and sync shows
        // the message of the exception that the failed payload build raises.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        SecureStore(context).saveToken(server.issueDeviceToken())
        val activity = launch()
        waitUntil { activity.text(R.id.healthStatus).isNotEmpty() }
        assertEquals("Health Connect is niet beschikbaar op deze telefoon.", activity.text(R.id.healthStatus))
        activity.findViewById<TextView>(R.id.syncButton).performClick()
        waitUntil { activity.text(R.id.syncStatus) != "Synchroniseren…" }
        // This text is the thrown exception's message, not one of the activity's own strings.
        assertEquals("Health Connect is niet beschikbaar.", activity.text(R.id.syncStatus))
    }

    @Test
    fun healthStatusFollowsThePermissionsAndTheButtonsOpenTheirScreens() {
        // The manifest must declare every permission the repository requests.
        val declared = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toSet().containsAll(HealthConnectRepository(context).permissions))
        // With no grants, Health Connect is present but the status falls to the ask-for-permission
        // branch.
        healthConnect.install(emptyList())
        val controller = Robolectric.buildActivity(HealthConnectActivity::class.java).setup()
        val activity = controller.get()
        waitUntil { activity.text(R.id.healthStatus).isNotEmpty() }
        assertTrue(activity.text(R.id.healthStatus).startsWith("Health Connect is beschikbaar;"))

        activity.findViewById<TextView>(R.id.permissionsButton).performClick()
        // The permission button must request exactly the repository's set.
        assertEquals(HealthConnectRepository(context).permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        healthConnect.install(listOf("android.permission.health.READ_EXERCISE"))
        // Granting only exercise read is enough for the ready status. Pausing and resuming reruns
        // onResume, which queries Health Connect again.
        controller.pause().resume()
        waitUntil { activity.text(R.id.healthStatus) == "Health Connect is klaar om te synchroniseren." }

        activity.findViewById<TextView>(R.id.openHealthConnectButton).performClick()
        // Only the action is compared, since the intent itself comes from the repository.
        assertEquals(HealthConnectRepository(context).settingsIntent().action, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<TextView>(R.id.openFitPlanButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
