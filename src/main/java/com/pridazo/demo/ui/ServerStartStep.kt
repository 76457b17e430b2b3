package com.pridazo.demo.ui

import com.pridazo.sender.streaming.LocalMediaHttpServer
import kotlin.jvm.internal.Ref

/** 启动 LocalMediaHttpServer，返回其端口。 */
internal suspend fun startServer(server: Ref.ObjectRef<LocalMediaHttpServer>): Int = server.element.start()
