package org.dorrenia.rn

import android.os.Build
import androidx.activity.OnBackPressedCallback
import com.facebook.react.ReactActivity
import com.facebook.react.modules.systeminfo.ReactNativeVersion

/**
 * Controls React Native's own back callback, which is reached by reflection
 * only on Android 16+ (targetSdk 36+) with RN 0.86.3; elsewhere nothing is
 * changed. The callback stays enabled until navigation is ready, while it can
 * go back, or while [uiOwnsBack] is set; [previewOwnsBack] always disables it.
 */
class DorreniaBackOwnership(private val activity: ReactActivity) {
    /**
     * Every gate must hold. The private field name is tied to this exact React Native release, so
     * any other version leaves the callback null and apply() changes nothing.
     */
    private val callback = if (Build.VERSION.SDK_INT >= 36 &&
        activity.applicationInfo.targetSdkVersion >= 36 &&
        ReactNativeVersion.VERSION["major"] == 0 &&
        ReactNativeVersion.VERSION["minor"] == 86 &&
        ReactNativeVersion.VERSION["patch"] == 3
    ) {
        try {
            ReactActivity::class.java.getDeclaredField("mBackPressedCallback")
                .also { it.isAccessible = true }
                .get(activity) as? OnBackPressedCallback
        } catch (_: ReflectiveOperationException) {
            null
        } catch (_: SecurityException) {
            null
        }
    } else {
        null
    }

    private var navigationReady = false
    private var canGoBack = false
    private var uiOwnsBack = false
    private var previewOwnsBack = false

    fun navigation(ready: Boolean, canGoBack: Boolean) {
        navigationReady = ready
        this.canGoBack = canGoBack
        apply()
    }

    fun accountUi(uiOwnsBack: Boolean, previewOwnsBack: Boolean) {
        this.uiOwnsBack = uiOwnsBack
        this.previewOwnsBack = previewOwnsBack
        apply()
    }

    fun apply() {
        // The preview always wins. Otherwise, with navigation ready at its root (canGoBack false)
        // and no UI claim, the callback is disabled and the system handles back.
        callback?.isEnabled = !previewOwnsBack &&
            (!navigationReady || canGoBack || uiOwnsBack)
    }
}
