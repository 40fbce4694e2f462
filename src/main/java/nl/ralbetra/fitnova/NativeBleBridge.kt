/*
 * Lets a page in a WebView find a Bluetooth LE sensor, connect to it, and turn its notifications
 * into metrics that are posted to a server and echoed back to the page. startScan checks the
 * adapter and permissions, scans for ten seconds and shows a picker; the chosen entry goes to
 * connect, and gattCallback then discovers services, registers the device over HTTP on the io
 * executor, and enables notifications one at a time through notifyQueue. Each notification is
 * parsed into metrics that postSample sends with the id returned by registration, or holds in
 * queued until that id exists. Every status and value reaches the page through updateUi; close
 * stops scanning, drops the connection silently and shuts the executor down.
 */
package nl.ralbetra.fitnova

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native Bluetooth bridge for generic BLE sensors that use standard Bluetooth GATT services.
 */
@Suppress("DEPRECATION")
class NativeBleBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val baseUrl: String,
) {
    /**
     * Merged advertising data for one address; rssi stays Int.MIN_VALUE until a reading arrives,
     * which the picker and connect treat as no signal value.
     */
    private data class ScanEntry(
        val device: BluetoothDevice,
        var advertisedName: String = "",
        var rssi: Int = Int.MIN_VALUE,
        var serviceUuids: List<String> = emptyList(),
        var manufacturerIds: List<Int> = emptyList(),
    )

    /**
     * Main-thread handler for the delayed scan steps, the notification retries and every WebView
     * script call.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so registration and sample posts run one at a time in the order they
     * were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter get() = manager.adapter
    /**
     * Scan results keyed by device address, in first-seen order; cleared at the start of every
     * scan run.
     */
    private val devices = linkedMapOf<String, ScanEntry>()

    /**
     * The current connection; callbacks compare against it so that events from a replaced
     * connection neither clear nor retry on the newer one.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Id from the server's registration reply; null before that and after any disconnect or
     * closeGatt, which makes postSample queue instead of send.
     */
    private var serverDeviceId: Int? = null
    private var deviceName = "Bluetooth sensor"
    private var battery: Int? = null
    /**
     * Samples produced while no server id exists; guarded by its own lock and resent once
     * registration returns.
     */
    private val queued = mutableListOf<JSONObject>()
    /**
     * Service/characteristic pairs still waiting for notifications to be switched on, consumed one
     * per descriptor write.
     */
    private val notifyQueue = ArrayDeque<Pair<UUID, UUID>>()
    /**
     * The newest RR intervals across notifications, at most twelve, used as the input for the HRV
     * value.
     */
    private val rrWindow = ArrayDeque<Double>()
    /**
     * Previous wheel reading as (cumulative revolutions, event time in 1/1024 s); null until the
     * first one, so speed needs two readings.
     */
    private var wheel: Pair<Long, Int>? = null
    /**
     * Previous crank reading as (revolutions, event time), both 16-bit values; cadence likewise
     * needs two readings.
     */
    private var crank: Pair<Int, Int>? = null
    /**
     * Capabilities and service layout stored by the last successful discovery.
     */
    private var discoveredCapabilities = JSONArray()
    private var discoveredServices = JSONArray()
    /**
     * Scan details of the chosen device, copied in connect, sent as registration metadata and
     * cleared by closeGatt.
     */
    private var connectedAddress: String? = null
    private var connectedAdvertisedName = ""
    private var connectedRssi: Int? = null
    private var connectedScanServiceUuids: List<String> = emptyList()
    private var connectedManufacturerIds: List<Int> = emptyList()
    /**
     * Connections closed on purpose; their later disconnect callback skips the connection-lost
     * status. Accessed only under its own lock.
     */
    private val silentDisconnects = mutableSetOf<BluetoothGatt>()
    /**
     * Incremented for every scan run and on close; a pending scan timer acts only if the id it
     * captured still matches.
     */
    private var scanRunId = 0L

    /**
     * True when the device has a Bluetooth adapter at all; callable from page script.
     */
    @JavascriptInterface
    fun isSupported(): Boolean = adapter != null

    /**
     * Page-facing scan entry, moved onto the UI thread. It stops with a status message when there
     * is no adapter or Bluetooth is off; missing permissions are requested with code 503, and the
     * scan then continues only through onPermissionResult.
     */
    @JavascriptInterface
    fun startScan() {
        activity.runOnUiThread {
            if (adapter == null) {
                status("Bluetooth is niet beschikbaar op dit toestel.")
                return@runOnUiThread
            }
            if (!adapter!!.isEnabled) {
                status("Zet Bluetooth aan en probeer opnieuw.")
                return@runOnUiThread
            }

            val missing = requiredPermissions().filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 503)
                return@runOnUiThread
            }
            // Dropping the current connection silently keeps its disconnect callback from posting
            // a connection-lost status over the new scan's messages.
            gatt?.let { closeGatt(it, silent = true) }
            runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
            // Start the new scan after a short pause.
            main.postDelayed({ beginScan() }, 350)
        }
    }

    /**
     * Outcome of the permission request from startScan; on grant it calls beginScan directly,
     * without the connection teardown and pause that startScan applies.
     */
    fun onPermissionResult(granted: Boolean) {
        if (granted) beginScan() else status("Bluetooth-toestemming is nodig om een sensor te koppelen.")
    }

    /**
     * From Android 12 (API 31) the dedicated scan and connect permissions apply; older versions
     * need fine location for BLE scanning.
     */
    private fun requiredPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Runs one ten-second scan whose timer then stops the scanner and opens the picker. Example:
     * two scans started 3 s apart get run ids 1 and 2; when the first timer fires, 1 != 2 so it
     * does nothing, and only the second timer shows the list.
     */
    private fun beginScan() {
        try {
            val runId = ++scanRunId
            devices.clear()
            status("Bluetooth-sensoren zoeken…")
            adapter?.bluetoothLeScanner?.startScan(scanCallback)
            main.postDelayed({
                if (runId != scanRunId) return@postDelayed
                runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
                showDevices()
            }, 10_000L)
        } catch (_: SecurityException) {
            status("Geef FitNova toestemming voor Bluetooth.")
        } catch (error: Exception) {
            status(error.message ?: "Bluetooth zoeken is mislukt.")
        }
    }

    /**
     * Merges repeated advertisements per address: the strongest RSSI is kept, while name, service
     * UUIDs and manufacturer ids are replaced only by non-empty new values, so a later packet
     * without them does not wipe what an earlier one carried.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // The address is the map key, so a result whose address cannot be read is dropped.
            val address = runCatching { device.address }.getOrNull() ?: return
            val record = result.scanRecord
            val advertisedName = record?.deviceName.orEmpty()
            val serviceUuids = record?.serviceUuids.orEmpty().map { it.uuid.toString() }
            // Manufacturer data is a sparse array keyed by id; only the keys are kept, not the
            // payload bytes.
            val manufacturerIds = buildList {
                val data = record?.manufacturerSpecificData
                if (data != null) for (i in 0 until data.size()) add(data.keyAt(i))
            }
            val entry = devices[address]
            if (entry == null) {
                devices[address] = ScanEntry(device, advertisedName, result.rssi, serviceUuids, manufacturerIds)
            } else {
                if (advertisedName.isNotBlank()) entry.advertisedName = advertisedName
                if (result.rssi > entry.rssi) entry.rssi = result.rssi
                if (serviceUuids.isNotEmpty()) entry.serviceUuids = serviceUuids
                if (manufacturerIds.isNotEmpty()) entry.manufacturerIds = manufacturerIds
            }
        }

        // A failure only reports the error code; the ten-second timer still runs and then shows
        // whatever was collected, or the not-found status.
        override fun onScanFailed(errorCode: Int) {
            status("Bluetooth zoeken is mislukt ($errorCode).")
        }
    }

    /**
     * Candidates are listed strongest signal first, and the dialog index maps back into that same
     * sorted list. Names fall back from the system name to the advertised name to a numbered
     * placeholder, so a third entry with neither gets number 3.
     */
    private fun showDevices() {
        val candidates = devices.values.sortedByDescending { it.rssi }
        if (candidates.isEmpty()) {
            status("Geen sensor gevonden. Zet de sensor aan en probeer opnieuw.")
            return
        }
        val names = candidates.mapIndexed { index, entry ->
            val device = entry.device
            val androidName = runCatching { device.name }.getOrNull().orEmpty()
            val name = androidName.ifBlank { entry.advertisedName }.ifBlank { "Onbekend BLE-apparaat ${index + 1}" }
            val address = runCatching { device.address }.getOrDefault("")
            // Entries that never reported an RSSI get no dBm suffix.
            val rssi = if (entry.rssi == Int.MIN_VALUE) "" else " · ${entry.rssi} dBm"
            "$name · $address$rssi"
        }.toTypedArray<CharSequence>()
        // Choosing an item connects to that entry; cancelling only closes the dialog.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("Kies je Bluetooth-sensor")
                .setItems(names) { _, which -> connect(candidates[which]) }
                .setNegativeButton("Annuleren", null)
                .show()
        }
    }

    /**
     * Stores the chosen device's scan details for the later registration, resets per-sensor state
     * and opens an LE connection with autoConnect false; gattCallback takes over from there.
     * Exceptions only produce a status message.
     */
    private fun connect(entry: ScanEntry) {
        val device = entry.device
        try {
            val androidName = runCatching { device.name }.getOrNull().orEmpty()
            deviceName = androidName.ifBlank { entry.advertisedName }.ifBlank { "Onbekend BLE-apparaat" }
            connectedAddress = runCatching { device.address }.getOrNull()
            connectedAdvertisedName = entry.advertisedName
            connectedRssi = entry.rssi.takeIf { it != Int.MIN_VALUE }
            connectedScanServiceUuids = entry.serviceUuids
            connectedManufacturerIds = entry.manufacturerIds
            status("Verbinden met $deviceName…")
            gatt?.close()
            // Baselines, the RR window and the battery belong to the previous sensor.
            wheel = null; crank = null; rrWindow.clear(); battery = null
            // TRANSPORT_LE makes dual-mode devices connect over LE rather than classic Bluetooth.
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: Exception) {
            status(error.message ?: "Verbinden mislukt.")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    main.post { this@NativeBleBridge.status("Sensor verbonden; eigenschappen laden…") }
                    runCatching { g.discoverServices() }
                }
                // On disconnect the server id is cleared so later samples queue, the silent mark
                // is consumed (remove reports whether it was present), the connection is closed,
                // and gatt is cleared only if this is still the current connection.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    serverDeviceId = null
                    val silent = synchronized(silentDisconnects) { silentDisconnects.remove(g) }
                    if (!silent) main.post { this@NativeBleBridge.status("Sensorverbinding verbroken.") }
                    runCatching { g.close() }
                    if (gatt === g) gatt = null
                }
            }
        }

        // Maps known services to capabilities, registers the device, then starts the notification
        // chain. A failed discovery ends with a status message and leaves the connection open.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                main.post { this@NativeBleBridge.status("Sensor kon niet worden gelezen.") }
                return
            }
            val capabilities = JSONArray()
            val services = JSONArray()
            val notify = mutableListOf<Pair<UUID, UUID>>()

            // Every service is recorded with its characteristic UUIDs for the registration
            // metadata, whether or not it is used here.
            g.services.forEach { service ->
                val characteristics = JSONArray()
                service.characteristics.forEach { characteristic ->
                    characteristics.put(characteristic.uuid.toString())
                }
                services.put(JSONObject().put("service", service.uuid.toString()).put("characteristics", characteristics))
            }

            // Queues a notification target only when both service and characteristic exist, and
            // adds its capability just once; the two spo2 calls can queue two characteristics yet
            // leave one spo2 entry.
            fun subscribe(serviceId: String, characteristicId: String, capability: String) {
                val service = g.getService(UUID.fromString(serviceId)) ?: return
                val characteristic = service.getCharacteristic(UUID.fromString(characteristicId)) ?: return
                notify.add(service.uuid to characteristic.uuid)
                if ((0 until capabilities.length()).none { capabilities.optString(it) == capability }) capabilities.put(capability)
            }
            subscribe("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb", "heart_rate")
            subscribe("00001816-0000-1000-8000-00805f9b34fb", "00002a5b-0000-1000-8000-00805f9b34fb", "cadence")
            subscribe("00001818-0000-1000-8000-00805f9b34fb", "00002a63-0000-1000-8000-00805f9b34fb", "power")
            subscribe("00001822-0000-1000-8000-00805f9b34fb", "00002a5e-0000-1000-8000-00805f9b34fb", "spo2")
            subscribe("00001822-0000-1000-8000-00805f9b34fb", "00002a5f-0000-1000-8000-00805f9b34fb", "spo2")
            subscribe("00001809-0000-1000-8000-00805f9b34fb", "00002a1c-0000-1000-8000-00805f9b34fb", "temperature")
            // Battery is read once rather than subscribed; the value arrives in
            // onCharacteristicRead.
            val batteryService = g.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"))
            val batteryCharacteristic = batteryService?.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))
            if (batteryCharacteristic != null) {
                runCatching { g.readCharacteristic(batteryCharacteristic) }
                capabilities.put("battery")
            }
            // hrv_rr comes from the RR intervals in heart-rate notifications, so it is claimed
            // whenever heart_rate is.
            if ((0 until capabilities.length()).any { capabilities.optString(it) == "heart_rate" }) capabilities.put("hrv_rr")
            discoveredCapabilities = capabilities; discoveredServices = services

            // A sensor with nothing usable is closed silently, so no connection-lost message
            // follows this status.
            if (capabilities.length() == 0 && batteryCharacteristic == null) {
                main.post { this@NativeBleBridge.status("Deze sensor ondersteunt geen standaard FitNova-BLE-meting.") }
                closeGatt(g, silent = true)
                return
            }

            // org.json drops keys whose value is null, so battery and scan_rssi are left out when
            // unknown; battery is present only if the read has already finished. The identifier
            // falls back to the device name when the address cannot be read.
            val payload = JSONObject()
                .put("name", deviceName)
                .put("identifier", runCatching { g.device.address }.getOrDefault(deviceName))
                .put("device_type", "ble_sensor")
                .put("source", "bluetooth")
                .put("battery", battery)
                .put("capabilities", capabilities)
                .put("metadata", JSONObject()
                    .put("gatt_services", services)
                    .put("advertised_name", connectedAdvertisedName)
                    .put("scan_rssi", connectedRssi)
                    .put("advertised_service_uuids", JSONArray(connectedScanServiceUuids))
                    .put("manufacturer_ids", JSONArray(connectedManufacturerIds)))
            // A missing or non-positive id leaves serverDeviceId null; the queued samples are
            // resent either way, and postSample puts them straight back into queued when there is
            // no id.
            io.execute {
                runCatching { post("api/devices/ble/register", payload).optInt("id") }
                    .onSuccess { id ->
                        serverDeviceId = id.takeIf { it > 0 }
                        synchronized(queued) { val values = queued.toList(); queued.clear(); values.forEach(::postSample) }
                        // The page gets name, capabilities and services only when the registration
                        // call succeeds; on failure it gets just a status.
                        main.post {
                            updateUi(JSONObject().put("deviceName", deviceName).put("capabilities", capabilities).put("services", services))
                            this@NativeBleBridge.status(if (serverDeviceId == null) "Sensor verbonden" else "$deviceName verbonden")
                        }
                    }
                    .onFailure { main.post { this@NativeBleBridge.status("Verbonden, maar FitNova kon de sensor niet opslaan. Log opnieuw in en probeer het weer.") } }
            }

            // Leftover pairs from an earlier connection are discarded. Notifications start while
            // registration may still be running, so samples from that gap wait in queued.
            notifyQueue.clear()
            notifyQueue.addAll(notify)
            enableNextNotification(g)
        }

        // The battery level is the first byte read as unsigned, 0–255; failed reads and other
        // characteristics are ignored.
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid.toString().startsWith("00002a19")) {
                characteristic.value?.firstOrNull()?.let {
                    battery = it.toInt() and 0xff
                    updateUi(JSONObject().put("battery", battery))
                }
            }
        }

        // Routes by characteristic UUID into metrics for the server and update for the page, all
        // sharing one timestamp; characteristic.value is the deprecated accessor covered by the
        // class-level suppression.
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val bytes = characteristic.value ?: return
            // Instant.toString gives ISO-8601 text in UTC.
            val recordedAt = Instant.now().toString()
            val metrics = JSONArray()
            val update = JSONObject()

            when (characteristic.uuid.toString()) {
                "00002a37-0000-1000-8000-00805f9b34fb" -> {
                    if (bytes.isNotEmpty()) {
                        val parsed = BleMetricParsers.heartRate(bytes)
                        parsed.bpm?.let { bpm ->
                            update.put("heartRate", bpm)
                            metrics.put(metric("heart_rate", bpm.toDouble(), "bpm", recordedAt))
                        }
                        // Each RR value is appended and the oldest trimmed to keep twelve; with 11
                        // stored and 3 arriving, the two oldest go.
                        parsed.rrMs.forEach { value -> rrWindow.addLast(value); while (rrWindow.size > 12) rrWindow.removeFirst() }
                        // RMSSD is recomputed over the whole window each time; a null result means
                        // no HRV value for this notification.
                        BleMetricParsers.rmssd(rrWindow.toList())?.let { value ->
                            update.put("hrv", value)
                            metrics.put(metric("hrv_rmssd", value, "ms", recordedAt))
                        }
                    }
                }
                "00002a5b-0000-1000-8000-00805f9b34fb" -> {
                    parseCsc(bytes, metrics, update, recordedAt)
                }
                "00002a63-0000-1000-8000-00805f9b34fb" -> {
                    // Bytes 0–1 are skipped and watts read little-endian from bytes 2 and 3, so
                    // bytes 2..3 = 0xFA, 0x00 give 250 W.
                    if (bytes.size >= 4) {
                        val watts = (bytes[2].toInt() and 0xff) or (bytes[3].toInt() shl 8)
                        update.put("power", watts)
                        metrics.put(metric("power", watts.toDouble(), "W", recordedAt))
                    }
                }
                "00002a5e-0000-1000-8000-00805f9b34fb", "00002a5f-0000-1000-8000-00805f9b34fb" -> {
                    // Both oximetry characteristics share one parser and one metric type.
                    BleMetricParsers.pulseOx(bytes)?.let { value ->
                        update.put("spo2", value)
                        metrics.put(metric("spo2", value, "%", recordedAt))
                    }
                }
                "00002a1c-0000-1000-8000-00805f9b34fb" -> {
                    BleMetricParsers.temperatureC(bytes)?.let { value ->
                        update.put("temperature", value)
                        metrics.put(metric("temperature", value, "°C", recordedAt))
                    }
                }
            }

            // deviceName is always put, so update is never empty and every notification refreshes
            // the page, even from an unlisted characteristic; a null battery adds no key.
            update.put("deviceName", deviceName).put("battery", battery)
            // A server sample is sent only when at least one metric was parsed, and it carries the
            // battery level as well.
            if (metrics.length() > 0) postSample(JSONObject().put("metrics", metrics).put("battery", battery))
            if (update.length() > 0) updateUi(update)
        }

        // Every finished descriptor write, successful or not, starts the next one, so
        // notifications are switched on strictly one at a time.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            enableNextNotification(g)
        }
    }

    /**
     * The silent mark is set before disconnecting so the disconnect callback can find it.
     * Connection-specific fields are cleared here, while deviceName and the discovered
     * capabilities stay.
     */
    private fun closeGatt(target: BluetoothGatt, silent: Boolean) {
        if (silent) synchronized(silentDisconnects) { silentDisconnects.add(target) }
        runCatching { target.disconnect() }
        runCatching { target.close() }
        if (gatt === target) gatt = null
        serverDeviceId = null; connectedAddress = null; connectedAdvertisedName = ""; connectedRssi = null; connectedScanServiceUuids = emptyList(); connectedManufacturerIds = emptyList()
    }

    /**
     * Bit 0 of the flags marks a wheel block (4-byte revolutions, 2-byte time), bit 1 a crank
     * block (2-byte revolutions, 2-byte time), times in 1/1024 s. A block is read only if enough
     * bytes remain, and the crank offset follows the wheel block. Speed goes only to metrics;
     * cadence goes to both.
     */
    private fun parseCsc(bytes: ByteArray, metrics: JSONArray, update: JSONObject, recordedAt: String) {
        if (bytes.isEmpty()) return
        var offset = 1
        val flags = bytes[0].toInt() and 0xff
        if (flags and 0x01 != 0 && bytes.size >= offset + 6) {
            val revolutions = u32(bytes, offset); offset += 4
            val time = u16(bytes, offset); offset += 2
            wheel?.let { previous ->
                val seconds = (((time - previous.second + 0x10000) % 0x10000).toDouble()) / 1024.0
                // Masking to 32 bits keeps the revolution difference correct when the counter
                // wraps.
                val turns = (revolutions - previous.first) and 0xffffffffL
                if (seconds > 0) {
                    // 2.105 acts as metres per wheel turn and 3.6 converts m/s to km/h: 3 turns in
                    // 1.012 s give about 22.5 km/h.
                    val speed = turns * 2.105 / seconds * 3.6
                    metrics.put(metric("speed_kmh", speed, "km/h", recordedAt))
                }
            }
            // The baseline moves on even when no speed was produced, such as a repeated event time
            // giving zero seconds.
            wheel = revolutions to time
        }
        if (flags and 0x02 != 0 && bytes.size >= offset + 4) {
            val revolutions = u16(bytes, offset)
            val time = u16(bytes, offset + 2)
            crank?.let { previous ->
                val turns = (revolutions - previous.first + 0x10000) % 0x10000
                val seconds = (((time - previous.second + 0x10000) % 0x10000).toDouble()) / 1024.0
                if (seconds > 0) {
                    // Cadence is truncated to a whole rpm.
                    val cadence = (turns.toDouble() / seconds * 60).toInt()
                    update.put("cadence", cadence)
                    metrics.put(metric("cadence", cadence.toDouble(), "rpm", recordedAt))
                }
            }
            crank = revolutions to time
        }
    }

    /**
     * Pops the next pair, skips pairs whose characteristic or notification descriptor is missing
     * by calling itself again, enables local notification, then writes the enable value;
     * onDescriptorWrite calls back in for the following pair.
     */
    @SuppressLint("MissingPermission")
    private fun enableNextNotification(g: BluetoothGatt) {
        val next = notifyQueue.removeFirstOrNull() ?: return
        val characteristic = g.getService(next.first)?.getCharacteristic(next.second)
            ?: return enableNextNotification(g)
        // A failure to register the local notification is ignored; the descriptor write still goes
        // ahead.
        runCatching { g.setCharacteristicNotification(characteristic, true) }
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            ?: return enableNextNotification(g)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // writeDescriptor returns false while another GATT operation, such as the battery read, is
        // still pending. In that case the entry goes back to the front and is tried again after
        // 300 ms, for as long as g is still the current connection.
        if (!runCatching { g.writeDescriptor(descriptor) }.getOrDefault(false)) {
            notifyQueue.addFirst(next)
            main.postDelayed({ if (gatt === g) enableNextNotification(g) }, 300)
        }
    }

    /**
     * Shape of one metric entry in a server sample.
     */
    private fun metric(type: String, value: Double, unit: String, recordedAt: String): JSONObject =
        JSONObject().put("type", type).put("value", value).put("unit", unit).put("recorded_at", recordedAt)

    /**
     * Little-endian unsigned 16-bit read: bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
    /**
     * Built in a Long so values of 2^31 and above stay positive.
     */
    private fun u32(b: ByteArray, i: Int): Long = (b[i].toLong() and 0xff) or ((b[i + 1].toLong() and 0xff) shl 8) or
        ((b[i + 2].toLong() and 0xff) shl 16) or ((b[i + 3].toLong() and 0xff) shl 24)

    /**
     * Without a server id the body is queued unchanged; with one, device_id and source are added
     * to the same object and the post runs on io, where failures are dropped.
     */
    private fun postSample(body: JSONObject) {
        val id = serverDeviceId
        if (id == null) {
            synchronized(queued) { queued.add(body) }
            return
        }
        body.put("device_id", id).put("source", "bluetooth")
        io.execute { runCatching { post("api/devices/ble/sample", body) } }
    }

    /**
     * Blocking HTTP POST, called only from the io thread. The base loses a trailing slash before
     * the join so exactly one separator remains, and the WebView's cookies for baseUrl are
     * attached so the request shares the page's session.
     */
    private fun post(relativePath: String, body: JSONObject): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + "/" + relativePath)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            CookieManager.getInstance().getCookie(baseUrl)?.let { setRequestProperty("Cookie", it) }
            setRequestProperty("User-Agent", "FitNovaAndroid/4.3.3")
        }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // A non-2xx reply's error body is still read; a null stream becomes "{}", and the status
        // check below then throws, which the callers' runCatching turns into a failure.
        val response = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        if (connection.responseCode !in 200..299) error("FitNova antwoordde met ${connection.responseCode}")
        return JSONObject(response)
    }

    /**
     * Wraps a message as {"status": message} for the page.
     */
    private fun status(message: String) = updateUi(JSONObject().put("status", message))
    /**
     * The JSON is quoted into a script string literal, so the page's update function receives
     * text, not an object; the existence check makes the call do nothing when that function is not
     * defined. The call is always posted to the main thread.
     */
    private fun updateUi(data: JSONObject) {
        val script = "window.FitNovaNativeBle && window.FitNovaNativeBle.update(${JSONObject.quote(data.toString())})"
        main.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * The scan id bump voids any pending scan timer; shutdownNow then interrupts the running post
     * and discards queued ones.
     */
    fun close() {
        scanRunId += 1
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        gatt?.let { closeGatt(it, silent = true) }
        io.shutdownNow()
    }
}
