package com.pridazo.demo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pridazo.demo.ui.theme.Aurora

/** The selected device and the cast status. */
@Composable
internal fun MainScreen(nav: NavHostController) {
    val device = CastEngine.selected.value
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        DeviceChip(device?.name, device?.host, CastEngine.phase.value == CastPhase.CASTING) {}
        Spacer(Modifier.height(16.dp))
        Text(CastEngine.statusLine.value, color = Aurora.textSecondary, fontSize = 13.sp)
    }
}
