package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.pairing.PairingHandshake

/** 与设备配对握手。 */
internal suspend fun pairHandshake(app: Context, device: AirDevice): PairingHandshake? = CastEngine.pairFor(app, device)
