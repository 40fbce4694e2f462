/*
 * Runs a foreground service that listens to the device's cumulative step counter sensor, lets
 * PhoneStepStore turn each reading into today's count and shows that count in an ongoing
 * notification. onStartCommand decides whether to run: the disable action or a missing sensor
 * clears the enabled flag and stops the service. Otherwise it enters the foreground, registers the
 * listener again, schedules sync work and sets a main-thread timer that rolls the day over just
 * after local midnight. Sensor events also queue an immediate sync whenever the store reports that
 * the 15-minute interval has passed.
 */
package nl.ralbetra.fitnova

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.time.Duration
import java.time.ZonedDateTime

class PhoneStepCounterService : Service(), SensorEventListener {
  private lateinit var store: PhoneStepStore

  private lateinit var sensorManager: SensorManager
  private var stepSensor: Sensor? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Throttle state for updateNotification; the starting value of -1 means the first real count
   * never matches.
   */
  private var lastNotificationAt = 0L
  private var lastNotificationSteps = -1L

  /**
   * Runs on the main looper at each scheduled midnight: the store starts a new day, a forced
   * refresh gets past the throttle, and the next midnight is then scheduled.
   */
  private val midnightRollover = object : Runnable {
    override fun run() {
      store.rolloverIfNeeded()
      updateNotification(force = true)
      scheduleMidnightRollover()
    }
  }

  override fun onCreate() {
    super.onCreate()
    store = PhoneStepStore(this)
    sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's disable action arrives here. It turns counting off, queues one last sync,
    // cancels periodic sync and removes the notification before stopping.
    if (intent?.action == ACTION_DISABLE) {
      store.setEnabled(false)
      PhoneStepSyncWorker.enqueueNow(this)
      PhoneStepSyncWorker.cancelPeriodic(this)
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    // A start while counting is disabled, without activity recognition permission or without a
    // sensor stops at once, and the system does not restart it.
    if (!store.isEnabled() || !PhoneStepStore.hasActivityRecognitionPermission(this) || stepSensor == null) {
      // Verwijder de enabledflag wanneer de stappensensor ontbreekt.
      if (stepSensor == null) store.setEnabled(false)
      stopSelf()
      return START_NOT_STICKY
    }

    val notification = buildNotification(store.todaySteps())
    // The health foreground service type is passed only on API 34 and up; older versions pass 0.
    val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
    } else {
      0
    }
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
    // Set only after startForeground returns, and cleared again in onDestroy.
    isRunning = true

    // onStartCommand can run several times for one instance, so the listener is removed first to
    // avoid registering it twice.
    sensorManager.unregisterListener(this)
    sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
    PhoneStepSyncWorker.schedule(this)
    scheduleMidnightRollover()
    // START_STICKY asks the system to recreate the service after it is killed; that restart
    // carries a null intent and goes through the same checks.
    return START_STICKY
  }

  override fun onSensorChanged(event: SensorEvent?) {
    // Ignores other sensor types and empty value arrays; values[0] is the float total since boot,
    // converted to Long for the store.
    if (event?.sensor?.type != Sensor.TYPE_STEP_COUNTER || event.values.isEmpty()) return
    val today = store.onSensorTotal(event.values[0].toLong())
    updateNotification(today)
    if (store.shouldEnqueueSync(SYNC_INTERVAL_MS)) {
      store.markSyncEnqueued()
      PhoneStepSyncWorker.enqueueNow(this)
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  override fun onDestroy() {
    sensorManager.unregisterListener(this)
    handler.removeCallbacks(midnightRollover)
    isRunning = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun updateNotification(steps: Long = store.todaySteps(), force: Boolean = false) {
    val now = System.currentTimeMillis()
    // Skips a count that has not changed within a minute of the last post.
    if (
      !force &&
      steps == lastNotificationSteps &&
      now - lastNotificationAt < 60_000L
    ) return
    // Within a minute, only counts divisible by 10 (or 0) are posted. After a post at 1,230, the
    // counts 1,231 to 1,239 are skipped within 60 s and 1,240 is shown.
    if (
      !force &&
      steps != 0L &&
      steps % 10L != 0L &&
      now - lastNotificationAt < 60_000L
    ) return

    lastNotificationSteps = steps
    lastNotificationAt = now
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(NOTIFICATION_ID, buildNotification(steps))
  }

  private fun buildNotification(steps: Long): Notification {
    // Groups digits in threes with dots by reversing, chunking and reversing back: 12345 becomes
    // 54321, then the chunks 543 and 21, joined as 543.21, and reversed to 12.345.
    val formattedSteps = steps.toString().reversed().chunked(3).joinToString(".").reversed()
    // Request code NOTIFICATION_ID keeps this tap PendingIntent separate from the disable action,
    // which uses NOTIFICATION_ID + 1.
    val openIntent = PendingIntent.getActivity(
      this,
      NOTIFICATION_ID,
      Intent(this, HealthConnectActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("FitNova · Telefoonstappenteller")
      .setContentText("$formattedSteps telefoonstappen vandaag")
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(openIntent)
      .addAction(
        0,
        "Uitschakelen",
        PendingIntent.getService(
          this,
          NOTIFICATION_ID + 1,
          Intent(this, PhoneStepCounterService::class.java).setAction(ACTION_DISABLE),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      )
      .build()
  }

  private fun createNotificationChannel() {
    // Called on every onCreate; creating a channel whose ID already exists does not change the
    // importance it already has.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Telefoonstappenteller",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Houdt de ingebouwde telefoonstappenteller actief wanneer FitNova niet open staat."
      setShowBadge(false)
    }
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(channel)
  }

  /**
   * Aims at one second after the next local midnight; at 23:59:30 the delay is 31 s. Removing
   * pending callbacks first keeps only one timer armed, and the delay is never below one second.
   */
  private fun scheduleMidnightRollover() {
    handler.removeCallbacks(midnightRollover)
    val now = ZonedDateTime.now()
    val nextMidnight = now.toLocalDate()
      .plusDays(1)
      .atStartOfDay(now.zone)
      .plusSeconds(1)
    val delay = Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1_000L)
    handler.postDelayed(midnightRollover, delay)
  }

  companion object {
    private const val CHANNEL_ID = "fitnova_phone_steps"
    private const val NOTIFICATION_ID = 4312
    private const val ACTION_DISABLE = "nl.ralbetra.fitnova.phone_steps.DISABLE"
    /**
     * 15 × 60 × 1000 = 900,000 ms between sync requests triggered by the sensor.
     */
    private const val SYNC_INTERVAL_MS = 15L * 60L * 1000L

    /**
     * Written by the service on the main thread and readable from any thread; outside code cannot
     * set it.
     */
    @Volatile
    var isRunning: Boolean = false
      private set

    fun start(context: Context) {
      val intent = Intent(context, PhoneStepCounterService::class.java)
      ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Does the same as the disable action without needing the service: it clears the flag, queues
     * a last sync, cancels periodic sync and stops any running instance, whose onDestroy then
     * unregisters the sensor.
     */
    fun disable(context: Context) {
      PhoneStepStore(context).setEnabled(false)
      PhoneStepSyncWorker.enqueueNow(context)
      PhoneStepSyncWorker.cancelPeriodic(context)
      context.stopService(Intent(context, PhoneStepCounterService::class.java))
    }
  }
}
