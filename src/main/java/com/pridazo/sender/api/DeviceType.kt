package com.pridazo.sender.api

/** What kind of receiver an [AirDevice] is; it decides the route a cast takes. */
enum class DeviceType { AIRPLAY, HOMEPOD, SONOS, DLNA, UNKNOWN }
