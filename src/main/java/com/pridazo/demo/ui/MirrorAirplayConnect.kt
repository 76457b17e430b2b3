package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

/** Connects the AirPlay video controller. */
internal suspend fun mirrorAirplayConnect(
    vc: AirplayVideoController,
): Boolean = vc.connect()
