/*
 * Forwards each AirplayStreamSession step unchanged to the activity's setupLog, the same sink
 * SetupStepForwarder uses.
 */
package com.pridazo.demo

import com.pridazo.sender.streaming.AirplayStreamSession

/** 推流会话步骤 → setupLog。 */
class RecordStepForwarder(private val activity: PairingDemoActivity) : (AirplayStreamSession.Step) -> Unit {
    override fun invoke(s: AirplayStreamSession.Step) {
        activity.setupLog(s)
    }
}
