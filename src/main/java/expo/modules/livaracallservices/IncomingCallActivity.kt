package expo.modules.livaracallservices

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class IncomingCallActivity : Activity() {
  private val main = Handler(Looper.getMainLooper())
  private var callId = ""
  // Guards against answering the same call twice
  internal var answering = false

  /**
   * This only closes when the broadcast names this screen's call, so other calls ending leave it
   * open.
   */
  private val closed = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getStringExtra("callId") == callId) finish()
      }
  }

  /**
   * At density 2.0, dp(28) is 56 px; fractions are truncated.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    callId = intent.getStringExtra("callId") ?: ""
    // This finishes before the receiver is registered, which is why onDestroy tolerates a failed
    // unregister.
    val call = IncomingCalls.read(this, callId) ?: return finish()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
    else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // FLAG_SECURE keeps the caller details out of screenshots and non-secure displays.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_SECURE)
    val filter = IntentFilter(IncomingCalls.CLOSED)
    // On API 33+ the receiver is not exported, so other apps cannot send it the close action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(closed, filter, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(closed, filter)

    val localized = IncomingCalls.localizedContext(this)
    // A missing or unreadable font asset falls back to the platform typeface instead of failing
    // the screen.
    val font = try { Typeface.createFromAsset(assets, "fonts/Vazirmatn-Regular.ttf") } catch (e: Exception) { Typeface.DEFAULT }
    val bold = try { Typeface.createFromAsset(assets, "fonts/Vazirmatn-Bold.ttf") } catch (e: Exception) { Typeface.DEFAULT_BOLD }
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutDirection = localized.resources.configuration.layoutDirection
      setPadding(dp(28), dp(72), dp(28), dp(52))
      background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF12_1E_2E.toInt(), 0xFF07_0C_16.toInt()))
    }
    root.addView(label("DORRENIA", 14f, 0xFF9F_B8_CF.toInt(), font))
    val title = call.optString("title", "Dorrenia").take(120)
    // The avatar shows the first character of the title; an empty title leaves it blank.
    val avatar = label(title.take(1).uppercase(), 48f, Color.WHITE, font).apply {
      typeface = bold
      background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF51_91_E6.toInt(), 0xFF82_53_D0.toInt())).apply { shape = GradientDrawable.OVAL }
    }
    root.addView(avatar, LinearLayout.LayoutParams(dp(112), dp(112)).apply { topMargin = dp(60); bottomMargin = dp(24) })
    root.addView(label(title, 28f, Color.WHITE, font).apply { typeface = bold; maxLines = 2 })
    root.addView(label(IncomingCalls.localizedBody(this, call), 16f, 0xFFB1_C2_D2.toInt(), font))
    // This weighted empty view takes the spare height, pushing the buttons to the bottom.
    root.addView(LinearLayout(this), LinearLayout.LayoutParams(1, 0, 1f))
    val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; weightSum = 2f }
    action(actions, localized.getString(R.string.dorrenia_call_decline), R.color.dorrenia_call_decline_fill,
      R.drawable.dorrenia_call_decline, bold) {
        // Declining goes through DeclineCallReceiver, so queuing, dismissal and the server request
        // happen there.
        sendBroadcast(Intent(this, DeclineCallReceiver::class.java).putExtra("callId", callId)); finish()
      }
    action(actions, localized.getString(R.string.dorrenia_call_answer), R.color.dorrenia_call_answer_fill,
      R.drawable.dorrenia_call_answer, bold) { answer() }
    root.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    setContentView(root)
    // The answer extra runs after the layout is attached and passes through the same guard as the
    // button.
    if (intent.getBooleanExtra("answer", false)) root.post { answer() }
    // If expiresAt is 30000 ms ahead, the screen closes in 30 s; a past or missing value gives 1
    // ms.
    main.postDelayed({ finish() }, (call.optLong("expiresAt") - System.currentTimeMillis()).coerceAtLeast(1))
  }

  private fun label(text: String, size: Float, color: Int, font: Typeface) = TextView(this).apply {
    this.text = text; textSize = size; typeface = font; setTextColor(color); gravity = Gravity.CENTER
    setPadding(0, dp(10), 0, dp(10))
  }

  private fun action(parent: LinearLayout, text: String, color: Int, icon: Int, font: Typeface, click: () -> Unit) {
    parent.addView(Button(this).apply {
      this.text = text; textSize = 15f; typeface = font; isAllCaps = false; gravity = Gravity.CENTER
      setTextColor(Color.WHITE); setPadding(dp(8), dp(9), dp(8), dp(9))
      setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0); compoundDrawablePadding = dp(3)
      backgroundTintList = null
      val fillDrawable = GradientDrawable().also {
        it.setColor(getColor(color))
        it.cornerRadius = dp(28).toFloat()
      }
      background = RippleDrawable(ColorStateList.valueOf(0x30FF_FFFF), fillDrawable, null)
      minHeight = dp(72); setOnClickListener { click() }
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
      marginStart = dp(6); marginEnd = dp(6)
    })
  }

  private fun answer() {
    // This skips a second answer, and a call whose stored data is already gone.
    if (answering || isFinishing || IncomingCalls.read(this, callId) == null) return
    answering = true
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // The activity is checked again because the keyguard callback can arrive after it has closed.
    val open = {
      if (!isFinishing && !isDestroyed) { IncomingCalls.answer(this, callId); finish() }
    }
    // On a locked device the keyguard is dismissed first; cancel or error clears answering so the
    // user can try again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguard.isKeyguardLocked) {
      keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() = open()
        override fun onDismissCancelled() { answering = false }
        override fun onDismissError() { answering = false }
      })
    } else open()
  }

  override fun onDestroy() {
    // This drops the pending expiry finish.
    main.removeCallbacksAndMessages(null)
    try { unregisterReceiver(closed) } catch (e: Exception) {}
    super.onDestroy()
  }
}
