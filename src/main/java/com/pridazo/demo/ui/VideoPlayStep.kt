package com.pridazo.demo.ui

/** 从 0 秒开始点播 streamUrl。 */
internal suspend fun videoPlay(c: com.pridazo.sender.streaming.AirplayVideoController, streamUrl: String): Boolean = c.play(streamUrl, 0.0)
