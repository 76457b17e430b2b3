/*
 * Starts playback on the DLNA controller, returning the controller's result.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

internal suspend fun mirrorPlay(dc: DlnaController): Boolean = dc.play()
