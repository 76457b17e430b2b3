package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

/** Asks the receiver to play the given URL from the start. */
private suspend fun playAirplayVideo(vc: AirplayVideoController, url: String): Boolean =
    vc.play(url, 0.0)
