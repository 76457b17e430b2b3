/*
 * Intercepts the hardware volume keys through an accessibility key filter and turns them into
 * volume changes on CastEngine, so the local stream is left untouched. onServiceConnected has to
 * enable the filter before onKeyEvent is called. onKeyEvent then consumes every volume key and
 * queues one CastEngine call on the main looper for each key-down. isEnabled checks system
 * settings to see whether the user has switched this service on.
 */
package com.pridazo.demo.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.pridazo.demo.ui.CastEngine

/** Serviço de acessibilidade que intercepta eventos de tecla de volume
 *  e redireciona para a *mídia remota* (CastEngine) em vez da mídia local.
 *  O serviço recebe o evento via onKeyEvent e o consome. */
class PridaZoAccessibilityService : AccessibilityService() {

    /**
     * CastEngine calls are posted through this handler, so they run on the main looper after
     * onKeyEvent has already returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        try {
            val info = serviceInfo ?: AccessibilityServiceInfo()
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK
            // The OR keeps any flags that were already declared. The system sends onKeyEvent only
            // when this flag is set.
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            info.notificationTimeout = 100
            serviceInfo = info
            Log.i(TAG, "PridaZoAccessibilityService connected and key filter enabled")
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring AccessibilityServiceInfo", e)
        }
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode
        Log.i(TAG, "onKeyEvent: keyCode=$key action=${event.action}")
        // Keys other than volume keys go to the base implementation, which does not consume them.
        if (key != KeyEvent.KEYCODE_VOLUME_UP
            && key != KeyEvent.KEYCODE_VOLUME_DOWN
            && key != KeyEvent.KEYCODE_VOLUME_MUTE
        ) return super.onKeyEvent(event)

        // Only key-down triggers a change. The matching ACTION_UP is still consumed, so no volume
        // key ever reaches local volume. For example, one press of volume up gives a single
        // adjustVolume(5).
        if (event.action == KeyEvent.ACTION_DOWN) {
            mainHandler.post {
                when (key) {
                    KeyEvent.KEYCODE_VOLUME_UP -> CastEngine.adjustVolume(5)
                    KeyEvent.KEYCODE_VOLUME_DOWN -> CastEngine.adjustVolume(-5)
                    KeyEvent.KEYCODE_VOLUME_MUTE -> CastEngine.toggleMuted()
                }
            }
        }
        // Retorna true para consumir o evento e impedir o ajuste do volume local
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Não precisamos processar eventos da UI.
    }

    override fun onInterrupt() {
        Log.i(TAG, "PridaZoAccessibilityService interrupted")
    }

    companion object {
        private const val TAG = "PridaZoAccess"

        fun isEnabled(context: Context): Boolean {
            // This is the full "package/class" form. A short entry such as "package/.Class" in the
            // setting would not match.
            val component = "${context.packageName}/${PridaZoAccessibilityService::class.java.name}"
            // When the setting is null, no service is enabled, so the method returns false.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting is a colon-separated list of components, and each entry is compared
            // without regard to case.
            return enabled.split(':').any { it.equals(component, ignoreCase = true) }
        }
    }
}
