/*
 * Sets the media URL and DIDL metadata on a DLNA controller.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.dlna.DlnaController

suspend fun setDlnaUri(controller: DlnaController, url: String, didl: String): Boolean =
    controller.setUri(url, didl)
