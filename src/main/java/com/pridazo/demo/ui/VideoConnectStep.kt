package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController

/** 连接 AirPlay 视频控制端。 */
internal suspend fun videoConnect(c: AirplayVideoController): Boolean = c.connect()
