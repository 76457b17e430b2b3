package com.pridazo.demo.ui

import kotlin.jvm.internal.Ref

/** Device dropped mid-mirror: records the disconnect message and cancels the
 *  session job, if this session is still current. */
internal class MirrorDisconnectAction(
    private val gen: Int,
    private val endMsg: Ref.ObjectRef<String?>,
) : () -> Unit {
    override fun invoke() {
        // A stale or stopped session's callback does nothing. The message is set before the cancel
        // so cleanup can show it.
        if (CastEngine.casting && gen == CastEngine.sessionGen) {
            endMsg.element = L10n.s.tvDisconnected
            CastEngine.sessionJob?.cancel()
        }
    }
}
