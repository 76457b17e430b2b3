/*
 * Runs PIN pairing on the IO dispatcher, then reuses the same PairingHandshake to open an
 * AirplayStreamSession, issue SETUP and, when SETUP yields ports, RECORD. Each step callback from
 * all three stages is mapped to a marker line (·, ✓, ✗) and posted to log through runOnUiThread,
 * since the callbacks run off the main thread.
 */
package com.pridazo.demo

import com.pridazo.sender.pairing.PairingHandshake
import com.pridazo.sender.streaming.AirplayStreamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** PIN 配对（pair-setup），成功后继续加密 RTSP 的 SETUP 和 RECORD。 */
suspend fun PairingDemoActivity.pairSetup(host: String, port: Int, pin: String) {
    val ph = PairingHandshake(host, port)
    withContext(Dispatchers.IO) {
        val ok =
            ph.pairSetup(pin, { s ->
                val line = when (s) {
                    is PairingHandshake.Step.Info -> "  · ${s.message}"
                    is PairingHandshake.Step.Success -> "  ✓ ${s.message}"
                    is PairingHandshake.Step.Failure -> "  ✗ ${s.message}"
                }
                runOnUiThread { log(line) }
            }, true)
        // When pairSetup returns false, nothing further runs; any failure text comes only from the
        // step callback.
        if (ok) {
            runOnUiThread { log("──── 配对成功，继续 SETUP（加密 RTSP）────") }
            // The session is built from the paired handshake, so it is created only after
            // pairSetup returned true.
            val session = AirplayStreamSession(host, ph)
            val openData = session.setup(
                onStep = { s ->
                    val line = when (s) {
                        is AirplayStreamSession.Step.Info -> "  · ${s.message}"
                        is AirplayStreamSession.Step.Success -> "  ✓ ${s.message}"
                        is AirplayStreamSession.Step.Failure -> "  ✗ ${s.message}"
                    }
                    runOnUiThread { log(line) }
                },
            )
            // A null result from setup skips RECORD; otherwise both ports are logged before RECORD
            // is sent.
            if (openData != null) {
                runOnUiThread {
                    log("  ✓ 全链路就绪：dataPort=${openData.dataPort}, controlPort=${openData.controlPort}")
                    log("  ⏭ 下一步：往 dataPort 推 ALAC 加密 RTP 出声")
                }
                session.record(
                    onStep = { s ->
                        val line = when (s) {
                            is AirplayStreamSession.Step.Info -> "  · ${s.message}"
                            is AirplayStreamSession.Step.Success -> "  ✓ ${s.message}"
                            is AirplayStreamSession.Step.Failure -> "  ✗ ${s.message}"
                        }
                        runOnUiThread { log(line) }
                    },
                )
            }
        }
    }
}
