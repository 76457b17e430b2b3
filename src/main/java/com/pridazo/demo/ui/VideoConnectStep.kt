package com.pridazo.demo.ui

/** 连接 AirPlay 视频控制端。 */
internal suspend fun videoConnect(c: com.pridazo.sender.streaming.AirplayVideoController): Boolean = c.connect()
