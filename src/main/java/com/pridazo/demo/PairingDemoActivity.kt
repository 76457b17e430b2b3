package com.pridazo.demo

import android.app.Activity
import com.pridazo.sender.pairing.PairingHandshake
import com.pridazo.sender.streaming.AirplayStreamSession

/** Debug tool: pair-setup, pair-verify and a capture-cast against a receiver, logged on screen. */
class PairingDemoActivity : Activity() {
    /** True while the capture-cast runs. */
    @Volatile var casting = false

    fun log(line: String): Unit = throw NotImplementedError("issue 5: pairing log")

    fun stepLog(s: PairingHandshake.Step): Unit = throw NotImplementedError("issue 5: pairing log")

    fun setupLog(s: AirplayStreamSession.Step): Unit = throw NotImplementedError("issue 5: pairing log")
}
