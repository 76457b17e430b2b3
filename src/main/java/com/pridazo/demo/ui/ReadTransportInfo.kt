package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

/** Reads the renderer's transport state. */
suspend fun readTransportInfo(dc: DlnaController): String? = dc.getTransportInfo()
