/*
 * Ends a DLNA cast by passing the generation and the current contents of the server, controller
 * and message references to CastEngine.dlnaCleanup.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController
import com.pridazo.sender.streaming.LocalMediaHttpServer

import kotlin.jvm.internal.Ref

suspend fun cleanupDlnaCast(
    gen: Int,
    server: Ref.ObjectRef<LocalMediaHttpServer?>,
    ctl: Ref.ObjectRef<DlnaController?>,
    endMsg: Ref.ObjectRef<String?>,
) {
    CastEngine.dlnaCleanup(gen, server.element, ctl.element, endMsg.element)
}
