package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

/** 从 0 秒开始点播 streamUrl。 */
internal suspend fun videoPlay(c: AirplayVideoController, streamUrl: String): Boolean = c.play(streamUrl, 0.0)
