package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

/** 查询播放信息。 */
internal suspend fun playbackInfo(c: AirplayVideoController): Pair<Double, Double>? = c.playbackInfo()
