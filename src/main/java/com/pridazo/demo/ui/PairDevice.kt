package com.pridazo.demo.ui

import android.content.Context
import com.pridazo.sender.api.AirDevice
import com.pridazo.sender.pairing.PairingHandshake

/** Pairs with the device through CastEngine.pairFor. */
suspend fun pairDevice(app: Context, device: AirDevice): PairingHandshake? = CastEngine.pairFor(app, device)
