/*
 * Opens the system settings screen where the user can exempt apps from battery optimization.
 */
package com.pridazo.demo.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.RowScope

internal class MirrorScreenBatteryAction(
  private val rowScope: RowScope,
  private val ctx: Context,
) : () -> Unit {
  override fun invoke() {
    // runCatching swallows any failure to start the activity, such as a device with no screen for
    // this intent, so the tap does nothing instead of crashing.
    runCatching {
      ctx.startActivity(
        Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      )
    }
  }
}
