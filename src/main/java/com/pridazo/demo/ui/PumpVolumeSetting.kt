package com.pridazo.demo.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Applies the latest pending volume percentage, throttled to one update per 150 ms,
// until no new value is pending. Flags a warning when the controller rejects the value.
internal suspend fun CoroutineScope.pumpVolumeSetting() {
    while (isActive) {
        val pct = CastEngine.pendingVolumePct
        if (pct < 0) break
        // Cleared before the call so a value set meanwhile survives for the next pass.
        CastEngine.pendingVolumePct = -1
        // A null controller gives no warning.
        CastEngine.volumeWarn.value = CastEngine.volumeController?.setVolume(pct) == false
        delay(150)
        if (CastEngine.pendingVolumePct < 0) break
    }
}
