package com.pridazo.demo.ui

/** 查询播放信息。 */
internal suspend fun playbackInfo(c: com.pridazo.sender.streaming.AirplayVideoController): Pair<Double, Double>? = c.playbackInfo()
