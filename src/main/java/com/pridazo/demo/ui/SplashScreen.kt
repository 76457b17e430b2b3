/*
 * Shows the animated logo and the app name centred on screen, and calls onDone 1.5 seconds after
 * the splash first appears.
 */
package com.pridazo.demo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridazo.demo.ui.theme.Aurora
import kotlinx.coroutines.delay

/** The animated logo for a moment at start, then [onDone]. */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, the effect starts once when the splash enters composition. If the splash
    // leaves earlier, the effect is cancelled and onDone is not called.
    LaunchedEffect(Unit) {
        delay(1500)
        onDone()
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PridaZoLogo(Modifier.size(140.dp), animated = true)
        Spacer(Modifier.height(20.dp))
        Text("PridaZo", color = Aurora.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    }
}
