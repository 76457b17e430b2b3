/*
 * Starts DLNA playback via the controller, returning its success flag.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

suspend fun playDlna(controller: DlnaController): Boolean = controller.play()
