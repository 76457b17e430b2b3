package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayStreamSession

/**
 * Step callback for [AirplayStreamSession]; step notifications are ignored.
 */
internal object StreamStepIgnore : (AirplayStreamSession.Step) -> Unit {
    /**
     * Every step is discarded, so nothing is logged.
     */
    override fun invoke(step: AirplayStreamSession.Step) {
    }
}
