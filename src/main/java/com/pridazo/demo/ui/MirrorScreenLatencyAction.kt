/*
 * Turns a selected latency option index into an AirPlay latency preset and saves it through
 * CastEngine.
 */
package com.pridazo.demo.ui

import android.content.Context

internal class MirrorScreenLatencyAction(
  private val ctx: Context,
) : (Int) -> Unit {
  override fun invoke(it: Int) {
    // Index 0 gives ULTRA_LOW and 1 gives LOW; every other value, out-of-range ones included,
    // gives STABLE.
    val preset =
      when (it) {
        0 -> CastEngine.AirplayLatencyPreset.ULTRA_LOW
        1 -> CastEngine.AirplayLatencyPreset.LOW
        else -> CastEngine.AirplayLatencyPreset.STABLE
      }
    CastEngine.setLatencyPreset(ctx, preset)
  }
}
