package com.pridazo.demo

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pridazo.demo.ui.AudioRoute
import com.pridazo.demo.ui.CastActions
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.DevicePrefs
import com.pridazo.demo.ui.L10n
import com.pridazo.demo.ui.LegalRoute
import com.pridazo.demo.ui.MainRoute
import com.pridazo.demo.ui.MirrorRoute
import com.pridazo.demo.ui.PinDialog
import com.pridazo.demo.ui.ProtocolsRoute
import com.pridazo.demo.ui.SettingsRoute
import com.pridazo.demo.ui.SplashRoute
import com.pridazo.demo.ui.VideoRoute
import com.pridazo.demo.ui.theme.AuroraBackground
import com.pridazo.demo.ui.theme.PridaZoTheme

/** The launcher activity: the screens, and the consent flows that the casts need. */
class MainActivity : ComponentActivity() {
    private val systemAudioConsent = projectionConsent { code, data -> CastEngine.startSystemAudioCast(this, code, data) }
    private val mirrorConsent = projectionConsent { code, data -> CastEngine.startScreenMirror(this, code, data) }
    private val httpStreamConsent = projectionConsent { code, data -> CastEngine.startHttpStream(this, code, data) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L10n.load(this)
        DevicePrefs.load(this)
        CastEngine.init(this)
        val projections = getSystemService(MediaProjectionManager::class.java)
        val actions = CastActions(
            requestSystemAudioCast = { systemAudioConsent.launch(projections.createScreenCaptureIntent()) },
            requestScreenMirrorCast = { mirrorConsent.launch(projections.createScreenCaptureIntent()) },
            openDebug = { startActivity(Intent(this, PairingDemoActivity::class.java)) },
            requestHttpStream = { httpStreamConsent.launch(projections.createScreenCaptureIntent()) },
        )
        setContent {
            PridaZoTheme {
                AuroraBackground {
                    val nav = rememberNavController()
                    NavHost(navController = nav, startDestination = "splash") {
                        composable("splash") { SplashRoute(nav)(it) }
                        composable("main") { MainRoute(nav)(it) }
                        composable("mirror") { MirrorRoute(nav, actions)(it) }
                        composable("settings") { SettingsRoute(nav, actions)(it) }
                        composable("audio") { AudioRoute(nav)(it) }
                        composable("video") { VideoRoute(nav)(it) }
                        composable("legal") { LegalRoute(nav)(it) }
                        composable("protocols") { ProtocolsRoute(nav)(it) }
                    }
                    if (CastEngine.pinRequested.value) PinDialog()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) CastEngine.stopDiscovery()
    }

    /** The system's screen-capture consent; an allowed result goes to [onAllowed]. */
    private fun projectionConsent(onAllowed: (Int, Intent) -> Unit): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val data = r.data
            if (r.resultCode == RESULT_OK && data != null) onAllowed(r.resultCode, data)
        }
}
