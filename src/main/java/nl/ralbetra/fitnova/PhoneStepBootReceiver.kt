/*
 * Restarts phone step counting after a reboot or an app update when the user left it enabled: it
 * reschedules sync and, with permission and a step sensor, starts the foreground service.
 */
package nl.ralbetra.fitnova

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PhoneStepBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (
      intent?.action != Intent.ACTION_BOOT_COMPLETED &&
      intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) {
      return
    }
    val store = PhoneStepStore(context)
    if (!store.isEnabled()) return

    PhoneStepSyncWorker.schedule(context)
    if (
      PhoneStepStore.hasActivityRecognitionPermission(context) &&
      PhoneStepStore.hasStepCounterSensor(context)
    ) {
      // Any exception from starting the service is only logged, so the receiver still returns
      // normally.
      runCatching { PhoneStepCounterService.start(context) }
        .onFailure {
          Log.w("FitNovaPhoneSteps", "Telefoonstappenteller kon na reboot niet starten", it)
        }
    }
  }
}
