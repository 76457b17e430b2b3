package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayStreamSession

/**
 * Step callback for [AirplayStreamSession]; step notifications are ignored.
 */
internal object StreamStepLogger : (AirplayStreamSession.Step) -> Unit {
    /**
     * Every step is discarded; nothing is logged despite the name.
     */
    override fun invoke(step: AirplayStreamSession.Step) {
    }
}
