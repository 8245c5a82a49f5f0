/*
 * Stages, posts and removes incoming-call notifications for a single device binding kept in a
 * private SharedPreferences store. bind records the account, device and installation tuple, and
 * owns compares payloads against it, so show, read, queueAction and takeAction all reject calls
 * addressed elsewhere. show validates a payload, stores it under a call: key, posts a call-style
 * notification and schedules a main-thread expiry check. dismiss cancels the notification, leaves
 * a 60 second closed: tombstone that refuses repeats, and broadcasts CLOSED. ringing and ringtone
 * are process-wide state shared by startRingtone, stopRingtone and clear.
 */
package expo.modules.livaracallservices

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import org.json.JSONObject

object IncomingCalls {
    /**
     * Keys in this store are binding, preferences, action, call:<id> JSON payloads and closed:<id>
     * expiry timestamps in milliseconds.
     */
    private const val STORE = "dorrenia-incoming-calls-v1"
    private const val CHANNEL = "dorrenia_incoming_calls_v2"
    /**
     * dismiss sends this action only to this app's package, with the callId extra.
     */
    const val CLOSED = "org.dorrenia.rn.INCOMING_CALL_CLOSED"
    private var ringtone: Ringtone? = null
    /**
     * Id of the call whose ringtone startRingtone is playing; Volatile so every thread sees the
     * latest write.
     */
    @Volatile private var ringing: String? = null
    private val main = Handler(Looper.getMainLooper())

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Keeps the low 24 bits of the hashCode and ORs in a fixed high byte, so two ids whose hashes
     * share those bits share one notification; show also uses this value plus 1 and plus 2 as
     * request codes.
     */
    private fun id(callId: String) = 0x47000000 or (callId.hashCode() and 0x00ffffff)

    /**
     * True only for 10 to 128 letters, digits, underscores or hyphens; null gives false.
     */
    private fun identifier(value: String?) = value?.matches(Regex("[A-Za-z0-9_-]{10,128}")) == true

    /**
     * Returns null when the binding key is missing or its text is not a JSON object.
     */
    private fun binding(context: Context): JSONObject? {
        return try {
            JSONObject(prefs(context).getString("binding", "") ?: "")
        } catch (_: Exception) { null }
    }

    // Ownership is the exact tuple registered by this device.
    fun owns(context: Context, data: JSONObject): Boolean {
        val binding = binding(context) ?: return false
        // A disabled binding or one without a positive userId owns nothing, even when every field
        // matches.
        return binding.optBoolean("enabled") && binding.optLong("userId") > 0 &&
            binding.optLong("userId") == data.optLong("recipientUserId") &&
            binding.optString("deviceId") == data.optString("recipientDeviceId") &&
            binding.optString("appInstanceId") == data.optString("mobileRegistrationId")
    }

    // A disabled, invalid, or changed binding (account, device, or installation)
    // clears every staged call so no older target is retained.
    fun bind(context: Context, value: String?) {
        val next = value?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        // Validity needs a positive userId and two well-formed identifiers; enabled is not part of
        // it, so a valid disabled binding is still stored.
        val valid = next?.optLong("userId")?.let { it > 0 } == true &&
            identifier(next?.optString("deviceId")) && identifier(next?.optString("appInstanceId"))
        val previous = binding(context)
        // With no previous binding the userId comparison is unequal, so a first bind also clears.
        // Re-binding the same enabled tuple keeps staged calls.
        if (!valid || next?.optBoolean("enabled") != true || previous?.optLong("userId") != next.optLong("userId") || previous.optString("deviceId") != next.optString("deviceId") || previous.optString("appInstanceId") != next.optString("appInstanceId")) clear(context)
        // commit stores the binding synchronously before prune runs.
        prefs(context).edit().also {
            if (valid && next != null) it.putString("binding", JSONObject()
                .put("userId", next.optLong("userId"))
                .put("deviceId", next.optString("deviceId"))
                .put("appInstanceId", next.optString("appInstanceId"))
                .put("enabled", next.optBoolean("enabled")).toString())
            else it.remove("binding")
        }.commit().also { prune(context) }
    }

    fun preferences(context: Context, value: String) {
        // Invalid JSON leaves the stored preferences unchanged.
        val next = try { JSONObject(value) } catch (_: Exception) { return }
        prefs(context).edit().putString("preferences", next.toString()).apply()
    }

    fun localizedContext(context: Context): Context {
        val preferences = try {
            JSONObject(prefs(context).getString("preferences", "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        // The first system locale's language is used when no language preference is stored.
        val system = context.resources.configuration.locales[0].language
        return CallLanguages.localized(context, preferences.optString("language", system))
    }

    fun localizedBody(context: Context, data: JSONObject): String {
        val localized = localizedContext(context)
        // Only the three fixed English bodies are translated; other text passes through, and a
        // missing or empty body maps to the generic string.
        return when (data.optString("body", "Incoming call")) {
            "Incoming video call" -> localized.getString(R.string.dorrenia_incoming_video_call)
            "Incoming voice call" -> localized.getString(R.string.dorrenia_incoming_voice_call)
            "Incoming call", "" -> localized.getString(R.string.dorrenia_incoming_call)
            else -> data.optString("body", "Incoming call")
        }
    }

    /**
     * Also rejects calls while dndUntil, in epoch milliseconds, is still in the future, and calls
     * whose dialogId is listed in mutedDialogIds.
     */
    private fun allowed(context: Context, data: JSONObject): Boolean {
        if (!owns(context, data)) return false
        val preferences = try {
            JSONObject(prefs(context).getString("preferences", "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        if (preferences.optLong("dndUntil") > System.currentTimeMillis()) return false
        val muted = preferences.optJSONArray("mutedDialogIds")
        if (muted != null) for (index in 0 until muted.length()) {
            if (muted.optLong(index) == data.optLong("dialogId")) return false
        }
        return true
    }

    /**
     * Walks the entries from getAll: past closed: tombstones are removed, and call: entries that
     * are expired, lack expiresAt or fail to parse are dismissed, which writes a fresh tombstone.
     */
    private fun prune(context: Context) {
        val now = System.currentTimeMillis()
        prefs(context).all.forEach { (key, stored) ->
            if (key.startsWith("closed:") && (stored as? Long ?: 0L) <= now) {
                prefs(context).edit().remove(key).apply()
            }
            if (key.startsWith("call:")) {
                val expired = try { JSONObject(stored as? String ?: "{}").optLong("expiresAt") } catch (_: Exception) { 0L } <= now
                if (expired) dismiss(context, key.removePrefix("call:"))
            }
        }
    }

    // Only IDs, display text, and expiry are persisted.
    fun stage(context: Context, callId: String, dialogId: Long, title: String, video: Boolean) {
        // Call ids need only 8 characters, fewer than the 10 required for binding identifiers; a
        // call that read still returns is left untouched.
        if (!callId.matches(Regex("[A-Za-z0-9_-]{8,128}")) || dialogId <= 0) return
        if (read(context, callId) != null) return
        val binding = binding(context) ?: return
        if (!binding.optBoolean("enabled")) return
        // The recipient fields come from the binding itself so owns matches; expiresAt is 60
        // seconds from now.
        val data = JSONObject()
            .put("type", "call").put("callId", callId).put("dialogId", dialogId)
            .put("recipientUserId", binding.optLong("userId"))
            .put("recipientDeviceId", binding.optString("deviceId"))
            .put("mobileRegistrationId", binding.optString("appInstanceId"))
            .put("title", title.take(120)).put("body", if (video) "Incoming video call" else "Incoming voice call")
            .put("expiresAt", System.currentTimeMillis() + 60000)
        // allowed still applies do-not-disturb and muted dialogs before anything is stored.
        if (!allowed(context, data)) return
        prefs(context).edit().putString("call:$callId", data.toString()).apply()
    }

    // Re-presents a natively staged invitation with alerting enabled.
    fun restore(context: Context, callId: String) {
        // read returns null for expired or foreign calls, so those are not shown again.
        val data = read(context, callId) ?: return
        val values = mutableMapOf<String, String>()
        data.keys().forEach { values[it] = data.optString(it) }
        // sentAt is rebuilt as expiresAt minus 60 seconds, so show's cap equals the stored expiry:
        // expiresAt 1,000,060,000 gives sentAt 1,000,000,000 and cap 1,000,060,000, keeping the
        // original deadline.
        show(context, values, data.optLong("expiresAt") - 60000, true)
    }

    /**
     * Returns true when a notification was posted or a cancel applied; alert forces the
     * full-screen style even for the call already ringing.
     */
    fun show(context: Context, raw: Map<String, String>, sentAt: Long, alert: Boolean = false): Boolean {
        prune(context); val data = JSONObject(raw)
        if (!owns(context, data)) return false
        val callId = data.optString("callId")
        if (!callId.matches(Regex("[A-Za-z0-9_-]{8,128}")) || data.optLong("dialogId") <= 0) return false
        // A cancel skips the tombstone and preference checks, so it dismisses even a muted call.
        if (data.optString("type") == "call_cancel") { dismiss(context, callId); return true }
        // A call dismissed in the last 60 seconds is refused, so a repeated delivery cannot
        // re-post it.
        if (prefs(context).getLong("closed:$callId", 0) > System.currentTimeMillis()) return false
        if (!allowed(context, data) || data.optString("type") != "call") return false
        // Expiry is the earlier of expiresAt and sentAt plus 60 seconds: sentAt 1,000,000,000 with
        // expiresAt 1,000,090,000 gives 1,000,060,000. The call is dropped if now has passed that
        // or sentAt is over 30 seconds ahead of the local clock.
        val now = System.currentTimeMillis(); val cap = sentAt + 60000
        val expires = minOf(data.optLong("expiresAt", cap), cap)
        if (expires <= now || sentAt > now + 30000) return false
        data.put("expiresAt", expires)
        data.put("title", data.optString("title", "Dorrenia").trim().take(120).ifEmpty { "Dorrenia" })
        // Read before anything is stored: true when this call already owns the ringtone from
        // startRingtone.
        val continuation = ringing == callId
        // Written synchronously so the staged call is stored before the notification is posted.
        prefs(context).edit().putString("call:$callId", data.toString()).commit()
        val notifications = manager(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val alarm = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // Recreating an existing channel keeps its first sound, vibration and visibility
            // settings.
            notifications.createNotificationChannel(NotificationChannel(CHANNEL, localizedContext(context).getString(R.string.dorrenia_incoming_calls), NotificationManager.IMPORTANCE_HIGH).apply { description = localizedContext(context).getString(R.string.dorrenia_voice_video_calls); setSound(sound, alarm); enableVibration(true); vibrationPattern = longArrayOf(0, 650, 450, 650, 450); lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
        }
        val openIntent = Intent(context, IncomingCallActivity::class.java).setAction("incoming:$callId").putExtra("callId", callId)
        val openFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Distinct request codes and actions keep the three PendingIntents apart;
        // FLAG_UPDATE_CURRENT refreshes their extras when the same call is shown again.
        val offeredOpen = PendingIntent.getActivity(context, id(callId), openIntent, openFlags)
        val answerIntent = PendingIntent.getActivity(context, id(callId) + 1, Intent(context, IncomingCallActivity::class.java).setAction("answer:$callId").putExtra("callId", callId).putExtra("answer", true), openFlags)
        val declineIntent = PendingIntent.getBroadcast(context, id(callId) + 2, Intent(context, DeclineCallReceiver::class.java).setAction("decline:$callId").putExtra("callId", callId), openFlags)
        val caller = Person.Builder().setName(data.optString("title", "Dorrenia")).setImportant(true).build()
        // A non-alerting continuation of the ringing call while the app is in the
        // foreground is posted silently with plain actions instead of a full-screen call.
        val appState = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }; val silent = !alert && continuation && appState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        val localized = localizedContext(context)
        // setTimeoutAfter uses the remaining lifetime so the system removes the notification when
        // the stored call expires.
        val builder = NotificationCompat.Builder(localized, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_phone_call).setContentTitle(data.optString("title", "Dorrenia")).setContentText(localizedBody(context, data)).setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOngoing(true).setAutoCancel(false).setTimeoutAfter(expires - now).setContentIntent(offeredOpen)
        if (silent) builder.setSilent(true).addAction(R.drawable.dorrenia_call_decline, localized.getString(R.string.dorrenia_call_decline), declineIntent).addAction(R.drawable.dorrenia_call_answer, localized.getString(R.string.dorrenia_call_answer), answerIntent) else builder.setFullScreenIntent(offeredOpen, true).setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent).setDeclineButtonColorHint(context.getColor(R.color.dorrenia_call_decline_fill)).setAnswerButtonColorHint(context.getColor(R.color.dorrenia_call_answer_fill)))
        // Before Android O there is no channel, so the ringtone is set on the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) @Suppress("DEPRECATION") builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        // FLAG_INSISTENT repeats the alerting sound until handled; a posting exception returns
        // false, and the stored call then stays until it expires.
        try { val notification = builder.build(); if (!silent) notification.flags = notification.flags or Notification.FLAG_INSISTENT; notifications.notify(id(callId), notification) }
        catch (_: SecurityException) { return false } catch (_: IllegalArgumentException) { return false }
        // The check rereads storage; read yields null once the call has expired or been removed,
        // and null maps to 0, so dismiss runs.
        main.postDelayed({ if ((read(context, callId)?.optLong("expiresAt", 0) ?: 0) <= System.currentTimeMillis()) dismiss(context, callId) }, expires - now)
        return true
    }

    /**
     * A missing entry fails to parse and yields null.
     */
    fun read(context: Context, callId: String): JSONObject? = try {
        JSONObject(prefs(context).getString("call:$callId", "") ?: "").takeIf {
            owns(context, it) && it.optLong("expiresAt") > System.currentTimeMillis()
        }
    } catch (_: Exception) { null }

    fun dismiss(context: Context, callId: String) {
        manager(context).cancel(id(callId))
        prefs(context).edit().remove("call:$callId").putLong("closed:$callId", System.currentTimeMillis() + 60000).apply()
        stopRingtone(context, callId)
        context.sendBroadcast(Intent(CLOSED).setPackage(context.packageName).putExtra("callId", callId))
    }

    fun clear(context: Context) {
        // Each staged call goes through dismiss, so each gets a tombstone and a CLOSED broadcast;
        // the pending action and preferences are then removed synchronously.
        prefs(context).all.keys.filter { it.startsWith("call:") }.forEach { dismiss(context, it.removePrefix("call:")) }
        prefs(context).edit().remove("action").remove("preferences").commit()
        // Passing ringing itself always matches, so whatever is ringing stops.
        stopRingtone(context, ringing)
    }

    fun queueAction(context: Context, data: JSONObject, action: String) {
        // There is one action slot, so a newer action overwrites a pending one.
        if (!owns(context, data) || action !in listOf("answer", "decline")) return
        val value = JSONObject()
        // Fields absent from data arrive as null, and JSONObject.put with null removes the key.
        listOf("recipientUserId", "recipientDeviceId", "mobileRegistrationId", "dialogId", "callId", "expiresAt").forEach { value.put(it, data.opt(it)) }
        value.put("type", "call").put("action", action)
        prefs(context).edit().putString("action", value.toString()).commit()
    }

    /**
     * The action is deleted before it is checked, so it is delivered at most once; foreign,
     * expired or unparsable actions yield null.
     */
    fun takeAction(context: Context): String? {
        val value = prefs(context).getString("action", null) ?: return null
        prefs(context).edit().remove("action").commit()
        val data = try { JSONObject(value) } catch (_: Exception) { return null }
        return data.takeIf { owns(context, it) && it.optLong("expiresAt") > System.currentTimeMillis() }?.toString()
    }

    /**
     * The action is queued before dismiss, then the launch activity is started with
     * dorreniaCallAction; without a launch intent the action stays queued.
     */
    fun answer(context: Context, callId: String) {
        val data = read(context, callId) ?: return
        queueAction(context, data, "answer")
        dismiss(context, callId)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launch.putExtra("dorreniaCallAction", true)
        context.startActivity(launch)
    }

    fun startRingtone(context: Context, callId: String) {
        // A repeat call for the ringtone that is already playing does nothing.
        if (ringing == callId && ringtone?.isPlaying == true) return
        stopRingtone(context, ringing)
        // The notification is cancelled because ringing moves to this in-process ringtone; the
        // stored call entry is kept.
        manager(context).cancel(id(callId))
        ringing = callId
        try {
            val sound = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            sound?.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // Looping can only be set from Android P; earlier the ringtone plays once while
            // vibration still repeats.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sound?.isLooping = true
            sound?.play()
            ringtone = sound
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Repeat index 0 loops the waveform until stopRingtone cancels the vibrator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 650, 450, 650, 1200), 0))
            else @Suppress("DEPRECATION") vibrator.vibrate(longArrayOf(0, 650, 450, 650, 1200), 0)
        } catch (_: Exception) { }
    }

    fun stopRingtone(context: Context, callId: String?) {
        // Requests for any other call are ignored, so dismissing an unrelated call leaves the
        // ringtone playing; null matches only when nothing rings.
        if (callId != ringing) return
        try { ringtone?.stop(); (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel() } catch (_: Exception) { }
        ringtone = null; ringing = null
    }
}
