package com.pridazo.demo.ui

/** 与设备配对握手。 */
internal suspend fun pairHandshake(app: android.content.Context, device: com.pridazo.sender.api.AirDevice): com.pridazo.sender.pairing.PairingHandshake? = CastEngine.pairFor(app, device)
