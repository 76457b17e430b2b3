/*
 * Stops the DLNA controller and swallows any exception its stop call throws.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

internal class StopDlnaAction(private val controller: DlnaController) : () -> Unit {
    override fun invoke() {
        runCatching { controller.stop() }
    }
}
