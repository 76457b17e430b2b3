/*
 * Exposes the DLNA controller's transport-info query as a cast step, returning its string result
 * as is.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController
import kotlinx.coroutines.CoroutineScope

private class DlnaTransportInfo(private val c: DlnaController) : CastStep<String> {
    override suspend fun invoke(scope: CoroutineScope): String? = c.getTransportInfo()
}
