/*
 * Runs an ongoing call as a foreground service with a notification, a partial wake lock and a
 * duration timer, tied to CallServiceRegistry by the owner and token in the start intent. Starting
 * attaches, promotes to the foreground, takes the wake lock, schedules expiry and then checks
 * readiness with the registry. Ending an attached call goes through the registry, while shutdown
 * releases the timer, the lock and the foreground state. The End action sends the owner and token
 * to EndCallReceiver.
 */
package expo.modules.livaracallservices

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

class OngoingCallService : Service() {
  /**
   * owner and token are set once, after a successful attach; a non-null owner means a call is
   * attached, and later starts are then ignored.
   */
  private var owner: String? = null
  private var token: String? = null
  private var wake: PowerManager.WakeLock? = null
  private var language = "en"
  private val main = Handler(Looper.getMainLooper())
  private val expires = Runnable { finish("duration_limit") }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nextOwner = intent?.getStringExtra("owner")
    val nextToken = intent?.getStringExtra("token")
    // A second start while a call is attached is ignored. stopSelf runs only when nothing is
    // attached, so a rejected intent never stops a live call. A service started through
    // startForegroundService must enter the foreground before it stops, or Android ends the app.
    if (intent == null || nextOwner == null || nextToken == null || owner != null ||
      !CallServiceRegistry.attach(nextOwner, nextToken, this)
    ) {
      // The service is promoted without camera only to meet the foreground rule before it stops.
      if (owner == null) { promote(false); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId) }
      return START_NOT_STICKY
    }
    owner = nextOwner
    token = nextToken
    language = CallLanguages.resolve(intent.getStringExtra("language"))
    try {
      // Promotion comes after owner and token are stored so that the End action carries them; a
      // failure goes through finish so the registry hears of it.
      if (!promote(intent.getBooleanExtra("camera", false))) {
        finish("service_unavailable")
        return START_NOT_STICKY
      }
      val power = getSystemService(Context.POWER_SERVICE) as PowerManager
      wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:ongoing-call")
        .apply {
          setReferenceCounted(false)
          // The timeout gives the lock the same cap as the expiry runnable, 4 × 60 × 60 × 1000 =
          // 14,400,000 ms, and because the lock is not reference-counted, one release drops it.
          acquire(MAX_DURATION_MS)
        }
      main.postDelayed(expires, MAX_DURATION_MS)
      // If the registry does not report the call as ready after setup, the service tears down
      // directly rather than through finish.
      if (!CallServiceRegistry.ready(nextOwner, nextToken)) shutdown()
    } catch (_: Exception) {
      finish("service_unavailable")
    }
    return START_NOT_STICKY
  }

  internal fun promote(camera: Boolean): Boolean = try {
    val notification = notification()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      @Suppress("DEPRECATION")
      val mask = if (camera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
      startForeground(NOTIFICATION_ID, notification, mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    true
  } catch (_: Exception) {
    false
  }

  private fun notification(): Notification {
    val localized = CallLanguages.localized(this, language)
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel(
          CHANNEL,
          localized.getString(R.string.dorrenia_ongoing_call_channel),
          NotificationManager.IMPORTANCE_LOW,
        )
        .apply {
          lockscreenVisibility = Notification.VISIBILITY_PRIVATE
          setSound(null, null)
          enableVibration(false)
          manager.createNotificationChannel(this)
        }
    }
    // The data URI holds owner and token, so each call gets its own PendingIntent even though they
    // all share request code 0.
    val end =
      PendingIntent.getBroadcast(
        this,
        0,
        Intent(this, EndCallReceiver::class.java)
          .setData(Uri.parse("dorrenia-call-service://end/$owner/$token"))
          .putExtra("owner", owner)
          .putExtra("token", token),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val builder: Notification.Builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(localized, CHANNEL)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(localized)
      }
    packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
      builder.setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      )
    }
    // getIdentifier returns 0 when the app has no notification_icon drawable, which selects the
    // system call icon.
    val icon =
      resources.getIdentifier("notification_icon", "drawable", packageName).takeIf { it != 0 }
    return builder
      .setSmallIcon(icon ?: android.R.drawable.stat_sys_phone_call)
      .setColor(0xFF629EDE.toInt())
      .setContentTitle(localized.getString(R.string.dorrenia_ongoing_call))
      .setContentText(localized.getString(R.string.dorrenia_call_return))
      .setCategory(Notification.CATEGORY_CALL)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(
        Notification.Action.Builder(
            null,
            localized.getString(R.string.dorrenia_call_end),
            end,
          )
          .build()
      )
      .build()
  }

  /**
   * With owner and token set, the reason is passed to the registry instead of tearing down here;
   * without them, the service shuts itself down.
   */
  private fun finish(reason: String) {
    val localOwner = owner
    val localToken = token
    if (localOwner != null && localToken != null) {
      CallServiceRegistry.finish(localOwner, localToken, reason)
    } else {
      shutdown()
    }
  }

  internal fun shutdown() {
    main.removeCallbacks(expires)
    // The lock is released only while it is held, because the acquire timeout may already have let
    // it go.
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // The stop reason is reported before the registry learns that this instance is gone.
    finish("service_stopped")
    CallServiceRegistry.destroyed(this)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "dorrenia_ongoing_calls"
    private const val NOTIFICATION_ID = 48127
    private const val MAX_DURATION_MS = 4L * 60L * 60L * 1000L
  }
}
