package com.pridazo.demo.ui

import com.pridazo.sender.streaming.HlsLiveServer
import com.pridazo.sender.streaming.LiveAudioHttpServer

/** Starts the HLS server if present, otherwise the audio server, and returns its port. */
suspend fun startPort(hls: HlsLiveServer?, srv: LiveAudioHttpServer?): Int = hls?.start() ?: srv!!.start()
