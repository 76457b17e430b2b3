package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayStreamSession

// Step callback for a connect attempt; progress steps are ignored.
internal object ConnectAttemptResultIgnore : (AirplayStreamSession.Step) -> Unit {
    /**
     * Empty on purpose: every step, failures included, is dropped here.
     */
    override fun invoke(it: AirplayStreamSession.Step) {
    }
}
