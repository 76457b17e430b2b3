package com.pridazo.demo.ui

import com.pridazo.sender.streaming.AirplayVideoController
import com.pridazo.sender.streaming.LocalMediaHttpServer
import kotlin.jvm.internal.Ref

/** 视频投射结束后的清理：交给 CastEngine.videoCleanup 处理服务、控制端与结束提示。 */
internal suspend fun videoCleanupStep(gen: Int, server: Ref.ObjectRef<LocalMediaHttpServer?>, ctl: Ref.ObjectRef<AirplayVideoController?>, endMsg: Ref.ObjectRef<String?>): Unit = CastEngine.videoCleanup(gen, server.element, ctl.element, endMsg.element)
