/*
 * Forwards each AirplayStreamSession step to the activity's setupLog, exactly as
 * RecordStepForwarder does.
 */
package com.pridazo.demo

import com.pridazo.sender.streaming.AirplayStreamSession

/** SETUP 步骤 → setupLog。 */
class SetupStepForwarder(private val activity: PairingDemoActivity) : (AirplayStreamSession.Step) -> Unit {
    override fun invoke(s: AirplayStreamSession.Step) = activity.setupLog(s)
}
