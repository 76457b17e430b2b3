/*
 * Exposes the DLNA controller's position query as a cast step, passing its pair of doubles through
 * unchanged.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController
import kotlinx.coroutines.CoroutineScope

private class DlnaPositionInfo(private val c: DlnaController) : CastStep<Pair<Double, Double>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Double, Double>? = c.getPositionInfo()
}
