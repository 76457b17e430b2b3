/*
 * Runs pair-verify against host and port on the IO dispatcher with a fresh handshake and logs each
 * step on the UI thread. The value returned by pairVerify is discarded.
 */
package com.pridazo.demo

import com.pridazo.sender.pairing.PairingHandshake
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 配对校验（pair-verify）。 */
suspend fun PairingDemoActivity.pairVerify(host: String, port: Int) {
    val ph = PairingHandshake(host, port)
    withContext(Dispatchers.IO) {
        ph.pairVerify({ s ->
            val line = when (s) {
                is PairingHandshake.Step.Info -> "  · ${s.message}"
                is PairingHandshake.Step.Success -> "  ✓ ${s.message}"
                is PairingHandshake.Step.Failure -> "  ✗ ${s.message}"
            }
            runOnUiThread { log(line) }
        })
    }
}
