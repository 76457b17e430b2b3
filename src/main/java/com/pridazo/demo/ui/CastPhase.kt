package com.pridazo.demo.ui

/** Where the current cast is. ERROR keeps a failure's message on screen until the next cast. */
enum class CastPhase { IDLE, CASTING, ERROR }
