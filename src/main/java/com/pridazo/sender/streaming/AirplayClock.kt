package com.pridazo.sender.streaming

/** The RTP timeline of an AirPlay audio session. */
class AirplayClock
