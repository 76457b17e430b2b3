/*
 * Function object forwarding each pairing step to the activity's stepLog.
 */
package com.pridazo.demo

import com.pridazo.sender.pairing.PairingHandshake

/** 配对步骤 → stepLog。 */
class PairingStepForwarder(private val activity: PairingDemoActivity) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) = activity.stepLog(s)
}
