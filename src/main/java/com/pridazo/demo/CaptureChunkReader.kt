/*
 * Wraps a capture source as a chunk supplier: each call asks readChunk for 4096 bytes, counts
 * non-empty chunks in the shared counter, and on every 50th chunk appends one peak-level line to
 * peakFile before returning the chunk unchanged, null included.
 */
package com.pridazo.demo

import com.pridazo.sender.capture.SystemAudioCapture
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** 读取一块 PCM；每 50 块把 16 位采样的峰值幅度追加写入 peakFile。 */
class CaptureChunkReader(
    private val capture: SystemAudioCapture,
    private val count: Ref.IntRef,
    private val scope: CoroutineScope,
    private val peakFile: File
) : () -> ByteArray? {
    override fun invoke(): ByteArray? {
        val data = capture.readChunk(4096)
        if (data != null && data.isNotEmpty()) {
            count.element++
            if (count.element % 50 == 0) {
                var peak = 0
                var i = 0
                while (i + 1 < data.size) {
                    // Little-endian sample. For the bytes FF FF this gives 0xFFFF, which toShort
                    // turns into -1, so the magnitude is 1; masking the low byte keeps its sign
                    // out of the result. A trailing odd byte is skipped.
                    val v = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xff)).toShort().toInt()
                    val mag = if (v < 0) -v else v
                    if (mag > peak) peak = mag
                    i += 2
                }
                // runCatching keeps a failed file write from breaking the read.
                scope.runCatching { peakFile.appendText("cap#${count.element} peak=$peak/32767 size=${data.size}\n") }
            }
        }
        return data
    }
}
