/*
 * Checks MainActivity's WebView bridge to Bluetooth sensors under Robolectric, against a
 * FitNovaServer running on localhost. The fields are built in declaration order: the server's URL
 * goes into the fitnova.baseUrl property and the adapter is switched on before the activity is
 * built, and only then is the FitNovaBle bridge taken from its WebView. One test scans, picks the
 * sensor from the dialog, and feeds GATT services and notifications through the BusyGatt shadow.
 * It then reads back what the server stored and what the page was told. The other test denies a
 * permission and checks the page's message.
 */
package nl.ralbetra.fitnova

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.time.Duration
import java.util.UUID
import nl.ralbetra.fitnova.stubs.FitNovaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothGatt

/** A sensor whose first descriptor write finds another GATT operation still pending, as a battery read does. */
@Implements(BluetoothGatt::class)
class BusyGatt : ShadowBluetoothGatt() {
    /**
     * Cleared by the first writeDescriptor call, so only that one write is refused and every later
     * one goes through.
     */
    private var busy = true
    /**
     * UUIDs of characteristics whose descriptor write was accepted, in call order; the refused
     * first write is not in it.
     */
    val enabled = mutableListOf<UUID>()

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        // Returning false without calling super leaves the shadow unaware of that write, so the
        // notification is only enabled if the app writes again.
        if (busy) { busy = false; return false }
        enabled.add(descriptor.characteristic.uuid)
        return super.writeDescriptor(descriptor)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BusyGatt::class])
class MainActivityTest {
    private val server = FitNovaServer().also { System.setProperty("fitnova.baseUrl", it.baseUrl) }
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Assumes the WebView is the first child of the activity's content view.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("FitNovaBle") as NativeBleBridge

    @After
    fun stop() = server.close()

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. "2a37" gives
     * 00002a37-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * A characteristic that can only notify, carrying a 2902 client configuration descriptor;
     * writing that descriptor is how the app enables notifications, and BusyGatt counts those
     * writes.
     */
    private fun notifying(service: BluetoothGattService, id: String) = BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .also { it.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)); service.addCharacteristic(it) }

    @Test
    fun theBridgeScansConnectsRegistersTheSensorAndPostsItsSamples() {
        // The page must have been loaded from the server URL set through the property, which shows
        // the activity read it at creation.
        assertEquals(server.baseUrl, shadowOf(webView).lastLoadedUrl)
        // The server answers register and sample calls with 401 unless the request carries a
        // cookie it issued, so the session is stored for the server's URL before any Bluetooth
        // work.
        CookieManager.getInstance().setCookie(server.baseUrl, server.signIn())
        // Both permissions are granted up front so startScan scans at once instead of asking,
        // unlike the test below.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val sensor = adapter.getRemoteDevice("C0:FF:EE:00:00:01").also { shadowOf(it).setName("HRM Pro") }

        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(sensor, null, -60, 0))
        bridge.startScan()
        // Moves the looper clock 10.35 s ahead; the picker dialog is only expected after that much
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_350))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("HRM Pro · C0:FF:EE:00:00:01 · -60 dBm", dialog.items.single())
        dialog.clickOnItem(0)

        // Picking the item must open exactly one GATT connection to the sensor.
        val gatt = shadowOf(sensor).bluetoothGatts.single()
        val heartRateService = BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val heartRate = notifying(heartRateService, "2a37")
        val cyclingService = BluetoothGattService(uuid("1816"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val csc = notifying(cyclingService, "2a5b")
        // Both services are made discoverable before the connection is reported, so they are there
        // when the app discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(heartRateService)
        shadowOf(gatt).addDiscoverableService(cyclingService)
        shadowOf(gatt).notifyConnection(sensor.address)
        // Registration is an HTTP call off the main thread, so the looper is run until the server
        // has the device and the page got the Dutch connected message.
        waitUntil { server.devices.isNotEmpty() && shadowOf(webView).lastEvaluatedJavascript.contains("HRM Pro verbonden") }
        // The server keys devices by the identifier the app sent, which must be the sensor's MAC
        // address for this lookup to succeed.
        val id = server.devices.getValue(sensor.address)
        // The first descriptor write was refused as busy; 300 ms later it is tried again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Order matters: the refused heart-rate write is retried and accepted before the cycling
        // one.
        assertEquals(listOf(uuid("2a37"), uuid("2a5b")), (shadowOf(gatt) as BusyGatt).enabled)

        // The sensor notifies 72 bpm with RR intervals of 1000 and 1049.8 ms, then two CSC packets:
        // 4 wheel turns and 1 crank turn in one second.
        val callback = shadowOf(gatt).gattCallback
        heartRate.value = byteArrayOf(0x10, 72, 0x00, 0x04, 0x33, 0x04)
        callback.onCharacteristicChanged(gatt, heartRate)
        // The first CSC packet only gives reference counts; speed and cadence come from the change
        // to the second, and 1 crank turn per second is 60 rpm.
        csc.value = byteArrayOf(0x03, 100, 0, 0, 0, 0, 0, 50, 0, 0, 0)
        callback.onCharacteristicChanged(gatt, csc)
        csc.value = byteArrayOf(0x03, 104, 0, 0, 0, 0, 0x04, 51, 0, 0, 0x04)
        callback.onCharacteristicChanged(gatt, csc)
        // Four metrics are expected: heart rate, RMSSD, speed and cadence.
        waitUntil { (server.samples[id]?.size ?: 0) >= 4 }

        // associate keeps the last value when a type repeats.
        val metrics = server.samples.getValue(id).associate { it.getString("type") to it.getDouble("value") }
        assertEquals(72.0, metrics["heart_rate"]!!, 0.0)
        // With two RR intervals there is one successive difference, 1049.8 - 1000 = 49.8 ms, so
        // RMSSD equals it.
        assertEquals(49.8, metrics["hrv_rmssd"]!!, 0.1)
        assertEquals(30.3, metrics["speed_kmh"]!!, 0.1)
        assertEquals(60.0, metrics["cadence"]!!, 0.0)
        // Idling lets the posted evaluateJavascript call run, so the page's last script holds the
        // metrics as JSON.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("""\"cadence\":60"""))
    }

    @Test
    fun aDeniedBluetoothPermissionIsToldToThePage() {
        bridge.startScan()
        // Without granted permissions, startScan requests them with request code 503.
        assertEquals(503, shadowOf(activity).lastRequestedPermission.requestCode)
        // One denied permission out of two is enough for the page to get the refusal message.
        activity.onRequestPermissionsResult(503, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Bluetooth-toestemming is nodig om een sensor te koppelen."))
    }
}
