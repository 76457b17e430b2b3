package com.pridazo.demo.ui

/** Callbacks das ações de cast, stream HTTP e depuração. */
class CastActions(
    val requestSystemAudioCast: () -> Unit,
    val requestScreenMirrorCast: () -> Unit,
    val openDebug: () -> Unit,
    val requestHttpStream: () -> Unit,
)
