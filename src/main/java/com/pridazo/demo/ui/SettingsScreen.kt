/*
 * Builds the settings screen inside ScreenColumn. It has a language picker and a switch for muting
 * local sound while casting. It shows the state of PridaZoAccessibilityService under the
 * volume-keys heading, with a button to the system's accessibility page. Buttons lead to the
 * legal, protocols, email and debug destinations. The mute switch reads and writes CastEngine
 * state directly, while the service state is read again whenever the lifecycle state changes.
 */
package com.pridazo.demo.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavHostController
import com.pridazo.demo.accessibility.PridaZoAccessibilityService
import com.pridazo.demo.ui.theme.Aurora

@Composable
internal fun SettingsScreen(nav: NavHostController, actions: CastActions) {
    val s = L10n.s
    val ctx = LocalContext.current
    ScreenColumn(s.settings, nav) {
        SectionTitle(s.language)
        // Index 0 is Chinese and index 1 is English; any language other than EN shows as index 0.
        Segmented(listOf("中文", "English"), if (L10n.lang == Lang.EN) 1 else 0, onSelect = LanguageChangeAction(ctx))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(s.muteWhileCasting, Modifier.weight(1f), color = Aurora.textPrimary, fontSize = 15.sp)
            Switch(CastEngine.muteLocalOnCast.value, onCheckedChange = { CastEngine.setMuteLocalOnCast(ctx, it) })
        }
        SectionTitle(s.volumeKeys)
        // Read again on each resume: the service is turned on in the system's settings, then the user comes back.
        val resumed = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
        // remember is keyed on the lifecycle state, so leaving RESUMED and coming back runs
        // isEnabled again. While the state stays the same, recomposition keeps the cached value.
        val on = remember(resumed) { PridaZoAccessibilityService.isEnabled(ctx) }
        Text(if (on) s.serviceOn else s.serviceOff, color = if (on) Aurora.cyan else Aurora.textDim, fontSize = 15.sp)
        GlassButton(s.openAccessibility) {
            // runCatching keeps the app from crashing on a device without this settings activity;
            // the click then does nothing.
            runCatching { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        }
        GlassButton(s.legal, onClick = NavigateLegalAction(nav))
        GlassButton(s.protocols, onClick = NavigateProtocolsAction(nav))
        GlassButton(s.emailDeveloper, onClick = EmailDeveloperAction(ctx))
        GlassButton(s.debug, onClick = actions.openDebug)
    }
}
