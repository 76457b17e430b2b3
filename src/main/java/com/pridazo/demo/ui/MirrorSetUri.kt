/*
 * Passes a media URL and DIDL metadata to the controller's setUri.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

internal suspend fun mirrorSetUri(dc: DlnaController, url: String, didl: String): Boolean = dc.setUri(url, didl)
