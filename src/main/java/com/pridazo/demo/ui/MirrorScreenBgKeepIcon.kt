/*
 * Draws a small, dimmed info icon for the background-keep option, 16 dp square.
 */
package com.pridazo.demo.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pridazo.demo.ui.theme.Aurora

@Composable
internal fun MirrorScreenBgKeepIcon(s: Strings) {
  // contentDescription uses the bgKeepAction string so screen readers announce the action, and the
  // textDim tint keeps the icon visually secondary.
  Icon(
    Icons.Rounded.Info,
    contentDescription = s.bgKeepAction,
    modifier = Modifier.size(16.dp),
    tint = Aurora.textDim,
  )
}
