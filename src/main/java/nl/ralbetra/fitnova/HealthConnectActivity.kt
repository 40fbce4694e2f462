/*
 * Runs the launcher screen that ties the app's parts together. Each button hands off to
 * SecureStore, HealthConnectRepository, FitPlanApi, PhoneStepStore, PhoneStepCounterService or
 * PhoneStepSyncWorker, and the outcome is written into one of the status TextViews. The
 * activity-result launchers are registered as fields, and their callbacks update the same views
 * that onCreate binds. onResume redraws the pairing, Health Connect and phone-step lines, so
 * changes made on other screens show up on return. Health Connect work runs on Dispatchers.IO
 * inside lifecycleScope, and only the resulting text is set back on the main thread.
 */
package nl.ralbetra.fitnova

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen: pairing with FitNova, Health Connect, the phone step counter and the way to
 * the web app.
 */
class HealthConnectActivity : ComponentActivity() {
    /**
     * These are lazy, so each store is built on first use in onCreate or a callback, once the
     * activity is attached and usable as a context.
     */
    private val repository by lazy { HealthConnectRepository(this) }
    private val secureStore by lazy { SecureStore(this) }
    private val phoneSteps by lazy { PhoneStepStore(this) }

    /**
     * These are bound in onCreate. Every launcher callback and refresh writes to them, so none of
     * those may run before setContentView and the findViewById calls.
     */
    private lateinit var pairStatus: TextView
    private lateinit var healthStatus: TextView
    private lateinit var syncStatus: TextView
    private lateinit var phoneStepStatus: TextView
    private lateinit var phoneStepButton: Button
    private lateinit var phoneStepSyncStatus: TextView

    // The QR code that the FitNova web app shows holds the device token.
    private val scanQr = registerForActivityResult(ScanContract()) { result ->
        val token = result.contents?.trim()
        // A cancelled scan gives null contents, and a whitespace-only code trims to empty. Both
        // leave the stored token as it was, so an existing pairing survives.
        if (token.isNullOrEmpty()) {
            pairStatus.text = "Geen QR-code gelezen; de koppeling is niet gewijzigd."
        } else {
            // The trimmed code is saved with no format check, and showPairing then reads it back
            // through isPaired.
            secureStore.saveToken(token)
            showPairing()
        }
    }

    /**
     * The callback ignores which permissions came back and asks Health Connect again, so the
     * status also reflects grants that were already held.
     */
    private val healthPermissions =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { refreshHealthStatus() }

    private val phoneStepPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Only activity recognition decides the outcome. A refused notification permission
            // still lets counting start.
            if (PhoneStepStore.hasActivityRecognitionPermission(this)) {
                startPhoneSteps()
            } else {
                phoneStepStatus.text = "Zonder toestemming voor fysieke activiteit kan FitNova geen stappen tellen."
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit views must be bound right after setContentView, before any click or result
        // callback can touch them.
        setContentView(R.layout.activity_main)
        pairStatus = findViewById(R.id.pairStatus)
        healthStatus = findViewById(R.id.healthStatus)
        syncStatus = findViewById(R.id.syncStatus)
        phoneStepStatus = findViewById(R.id.phoneStepStatus)
        phoneStepButton = findViewById(R.id.phoneStepButton)
        phoneStepSyncStatus = findViewById(R.id.phoneStepSyncStatus)
        findViewById<TextView>(R.id.titleText).setText(R.string.app_name)

        findViewById<Button>(R.id.scanQrButton).setOnClickListener {
            scanQr.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan de koppelcode uit FitNova")
                    .setBeepEnabled(false)
            )
        }
        findViewById<Button>(R.id.disconnectButton).setOnClickListener {
            // Only the token is removed. The phone-step sync line keeps its text until
            // refreshPhoneSteps runs on the next resume.
            secureStore.clear()
            pairStatus.text = "Ontkoppeld. Scan de QR-code uit FitNova om opnieuw te koppelen."
        }
        findViewById<Button>(R.id.permissionsButton).setOnClickListener { healthPermissions.launch(repository.permissions) }
        findViewById<Button>(R.id.openHealthConnectButton).setOnClickListener { startActivity(repository.settingsIntent()) }
        findViewById<Button>(R.id.syncButton).setOnClickListener { syncHealthConnect() }
        phoneStepButton.setOnClickListener { togglePhoneSteps() }
        findViewById<Button>(R.id.phoneStepSyncButton).setOnClickListener {
            // This only queues an immediate worker run. The real result appears through
            // lastSyncMessage when refreshPhoneSteps next runs.
            PhoneStepSyncWorker.enqueueNow(this)
            phoneStepSyncStatus.text = "Telefoonstappen worden gesynchroniseerd…"
        }
        findViewById<Button>(R.id.openFitPlanButton).setOnClickListener { startActivity(Intent(this, MainActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Pairing, Health Connect grants and step state can all change while another screen is in
        // front, so each resume redraws all three.
        showPairing()
        refreshHealthStatus()
        refreshPhoneSteps()
    }

    private fun showPairing() {
        pairStatus.text = if (secureStore.isPaired()) {
            "Gekoppeld met je FitNova-account."
        } else {
            "Niet gekoppeld. Scan de QR-code uit FitNova."
        }
    }

    private fun refreshHealthStatus() {
        // lifecycleScope runs on the main thread and is cancelled with the activity. Only the
        // availability and permission checks move to IO. Availability is checked first, so
        // hasCorePermissions is never called when Health Connect is absent.
        lifecycleScope.launch {
            healthStatus.text = withContext(Dispatchers.IO) {
                when {
                    !repository.isAvailable -> "Health Connect is niet beschikbaar op deze telefoon."
                    repository.hasCorePermissions() -> "Health Connect is klaar om te synchroniseren."
                    else -> "Health Connect is beschikbaar; geef FitNova toestemming om trainingen te lezen."
                }
            }
        }
    }

    private fun syncHealthConnect() {
        // The token is read before launching, so a missing pairing is answered at once with no
        // coroutine and no network call.
        val token = secureStore.token()
        if (token.isNullOrBlank()) {
            syncStatus.text = "Koppel eerst met de QR-code uit FitNova."
            return
        }
        syncStatus.text = "Synchroniseren…"
        lifecycleScope.launch {
            syncStatus.text = withContext(Dispatchers.IO) {
                // runCatching catches failures from buildPayload and from upload, including the
                // error upload raises on a non-2xx status. The exception message becomes the
                // status text. optInt gives 0 for a missing count, so an answer of {} reads as 0
                // activities and 0 measurements.
                runCatching { FitPlanApi.upload(token, repository.buildPayload()) }.fold(
                    { "Gesynchroniseerd: ${it.optInt("activities")} activiteit(en), ${it.optInt("metrics")} meting(en)." },
                    { it.message ?: "Synchroniseren is mislukt." }
                )
            }
        }
    }

    private fun togglePhoneSteps() {
        // When counting is on, one press turns it off with no permission check.
        if (phoneSteps.isEnabled()) {
            PhoneStepCounterService.disable(this)
            refreshPhoneSteps()
            return
        }
        val missing = buildList {
            if (!PhoneStepStore.hasActivityRecognitionPermission(this@HealthConnectActivity)) {
                add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU onward, so older
            // releases never ask for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // With nothing missing, counting starts at once. Otherwise the phoneStepPermissions
        // callback decides.
        if (missing.isEmpty()) startPhoneSteps() else phoneStepPermissions.launch(missing.toTypedArray())
    }

    private fun startPhoneSteps() {
        // The enabled flag is saved before the service starts, so the refresh right after shows
        // the on state.
        phoneSteps.setEnabled(true)
        PhoneStepCounterService.start(this)
        refreshPhoneSteps()
    }

    private fun refreshPhoneSteps() {
        val enabled = phoneSteps.isEnabled()
        phoneStepStatus.text = when {
            // A phone without a step counter sensor shows this message even when the enabled flag
            // is set.
            !PhoneStepStore.hasStepCounterSensor(this) -> "Deze telefoon heeft geen stappenteller."
            enabled -> "Telefoonstappenteller staat aan: ${phoneSteps.todaySteps()} stappen vandaag."
            else -> "Telefoonstappenteller staat uit."
        }
        phoneStepButton.text = if (enabled) "Telefoonstappen uitschakelen" else "Telefoonstappen inschakelen"
        phoneStepSyncStatus.text = when {
            !secureStore.isPaired() -> "Niet gekoppeld: telefoonstappen worden niet gesynchroniseerd."
            // A last-sync value of 0 means no sync has happened yet. Any other value is epoch
            // milliseconds.
            phoneSteps.lastSync() == 0L -> "Telefoonstappen zijn nog niet gesynchroniseerd."
            else -> "Laatste synchronisatie ${SYNC_TIME.format(Instant.ofEpochMilli(phoneSteps.lastSync()))}: ${phoneSteps.lastSyncMessage()}"
        }
    }

    companion object {
        /**
         * Formatting an Instant needs a zone, so the device's zone is attached. For example, 3
         * March at 14:05 local time prints as 3-3 14:05.
         */
        private val SYNC_TIME = DateTimeFormatter.ofPattern("d-M HH:mm").withZone(ZoneId.systemDefault())
    }
}
