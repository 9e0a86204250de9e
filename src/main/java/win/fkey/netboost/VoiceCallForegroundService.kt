/*
 * Keeps a microphone-typed foreground service with a silent, ongoing notification running during a
 * voice call. Callers go through the companion start and stop, which set the volatile isStarting
 * and isActive flags read by other threads. onStartCommand either promotes the service to the
 * foreground, which marks it active, or tears it down for the stop action. onCreate creates the
 * notification channel before any notification is posted, and onDestroy clears both flags however
 * the service ends.
 */
package win.fkey.netboost

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class VoiceCallForegroundService : Service() {
  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Any action other than ACTION_STOP, including a null intent from a sticky restart, promotes
    // the service to the foreground.
    when (intent?.action) {
      ACTION_STOP -> {
        stopForegroundCompat()
        stopSelf()
      }
      else -> startAsForeground()
    }
    // START_STICKY lets the system recreate the service after it is killed. The intent is then
    // null, which takes the else branch and returns to the foreground.
    return START_STICKY
  }

  override fun onDestroy() {
    // Flags are also reset here so a stopSelf after a failed start, or a system stop, leaves no
    // stale active or starting state.
    isActive = false
    isStarting = false
    stopForegroundCompat()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.i(TAG, "Task removed; keep active voice foreground service running")
    super.onTaskRemoved(rootIntent)
  }

  private fun startAsForeground() {
    val notification = createNotification()
    // Starting with the microphone type can throw SecurityException, for example when the
    // permission is missing. In that case stopSelf ends the service, and onDestroy then clears
    // isStarting.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      // Flags are set only after startForeground returns, so isActive means the notification is
      // actually up.
      isActive = true
      isStarting = false
    } catch (error: SecurityException) {
      Log.e(TAG, "Unable to start microphone foreground service", error)
      stopSelf()
    }
  }

  private fun stopForegroundCompat() {
    // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification instead of leaving it
    // detached.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun createNotificationChannel() {
    // Notification channels only exist from API 26. On older versions the channel id is simply
    // carried by the builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notification_channel_connected_voice_calls),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description =
          getString(R.string.notification_channel_connected_voice_calls_description)
        setShowBadge(false)
        // Low importance with no sound, vibration or badge keeps the ongoing call notification
        // quiet.
        setSound(null, null)
        enableVibration(false)
      }
    manager.createNotificationChannel(channel)
  }

  private fun createNotification(): Notification {
    val launchIntent =
      Intent(this, MainActivity::class.java).apply {
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one on top.
        flags =
          Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time;
    // FLAG_IMMUTABLE stops other apps from altering it.
    val pendingIntent =
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    // FOREGROUND_SERVICE_IMMEDIATE asks for the notification to be shown right away instead of
    // after the usual foreground-service delay.
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(getString(R.string.voice_notification_connected_title))
      .setContentText(getString(R.string.voice_notification_voice_call))
      .setStyle(
        NotificationCompat.BigTextStyle()
          .bigText(getString(R.string.voice_notification_voice_call)),
      )
      .setGroup("voice_call_group")
      .setContentIntent(pendingIntent)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  companion object {
    const val CHANNEL_ID = "voice_call_connected_channel_v2"
    const val NOTIFICATION_ID = 4202
    private const val ACTION_START = "win.fkey.netboost.voice.START"
    private const val ACTION_STOP = "win.fkey.netboost.voice.STOP"
    private const val TAG = "VoiceCallForeground"

    /** Read from FCM's worker thread: a running or starting call keeps invitations away. */
    @Volatile var isActive = false
    @Volatile var isStarting = false

    fun start(context: Context) {
      val intent = Intent(context, VoiceCallForegroundService::class.java).setAction(ACTION_START)
      ContextCompat.startForegroundService(context, intent)
      // onStartCommand runs later on this (main) thread, and clears the flag once in the foreground.
      isStarting = true
    }

    /**
     * Flags are cleared before stopService so readers on other threads see the call as inactive at
     * once, not only after onDestroy runs.
     */
    fun stop(context: Context) {
      isActive = false
      isStarting = false
      context.stopService(Intent(context, VoiceCallForegroundService::class.java))
    }
  }
}
