package com.pridazo.demo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.pridazo.demo.ui.CastEngine
import com.pridazo.sender.capture.SystemAudioCapture
import com.pridazo.sender.pairing.PairingHandshake
import com.pridazo.sender.streaming.AirplayStreamSession
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Debug tool: pair-setup, pair-verify and a capture-cast against a receiver, logged on screen. */
class PairingDemoActivity : Activity() {
    /** True while the capture-cast runs. */
    @Volatile var casting = false
    private val scope = MainScope()
    private lateinit var txtLog: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing_demo)
        PairingHandshake.keys = getSharedPreferences("pridazo_pairing", MODE_PRIVATE)
        txtLog = findViewById(R.id.txtLog)
        val host = findViewById<EditText>(R.id.inputHost)
        val port = findViewById<EditText>(R.id.inputPairPort)
        val pin = findViewById<EditText>(R.id.inputPin)
        fun portOf() = port.text.toString().toIntOrNull() ?: 7000
        onClick(R.id.btnPairSetup) {
            log("── pair-setup ${host.text}:${portOf()} ──")
            pairSetup(host.text.toString(), portOf(), pin.text.toString())
        }
        onClick(R.id.btnCastVerify) {
            log("── pair-verify ${host.text}:${portOf()} ──")
            pairVerify(host.text.toString(), portOf())
        }
        onClick(R.id.btnCaptureCast) {
            log("── capture-cast ${host.text}:${portOf()} ──")
            captureCast(host.text.toString(), portOf())
        }
        onClick(R.id.btnCapture) { casting = false }
    }

    /**
     * Pair-verify, SETUP and RECORD, then the microphone (or the submix) streamed to the receiver
     * until stopped; every 50th chunk's peak goes to a log file in the files dir.
     */
    private suspend fun captureCast(host: String, port: Int) = withContext(Dispatchers.IO) {
        val ph = PairingHandshake(host, port)
        if (!ph.pairVerify(PairingStepForwarder(this@PairingDemoActivity))) return@withContext
        val session = AirplayStreamSession(host, ph)
        val result = session.setup(SetupStepForwarder(this@PairingDemoActivity)) ?: return@withContext
        if (!session.record(RecordStepForwarder(this@PairingDemoActivity))) return@withContext session.teardown()
        val capture = SystemAudioCapture()
        if (!capture.startMic() && !capture.startSubmix()) {
            runOnUiThread { log("  ✗ no capture (mic or submix)") }
            return@withContext session.teardown()
        }
        val peaks = File(filesDir, "capture-peaks.log")
        // False if the screen is already gone: onDestroy cancelled the scope.
        casting = isActive
        try {
            session.streamCapturedPcm(
                result, 2, CastEngine.AirplayLatencyPreset.LOW.frames, CastingCheck(this@PairingDemoActivity),
                readPcm = CaptureChunkReader(capture, Ref.IntRef(), this, peaks), onStep = SetupStepForwarder(this@PairingDemoActivity),
            )
        } finally {
            casting = false
            capture.stop()
        }
        runOnUiThread { log("  ✓ capture-cast ended; peaks in ${peaks.path}") }
    }

    private fun onClick(id: Int, action: suspend () -> Unit) =
        findViewById<View>(id).setOnClickListener { scope.launch { action() } }

    override fun onDestroy() {
        // The capture-cast streams until casting goes false; no button is left to stop it.
        casting = false
        scope.cancel()
        super.onDestroy()
    }

    fun log(line: String) {
        txtLog.append(line + "\n")
        findViewById<ScrollView>(R.id.logScroll).post { findViewById<ScrollView>(R.id.logScroll).fullScroll(View.FOCUS_DOWN) }
    }

    fun stepLog(s: PairingHandshake.Step) = runOnUiThread {
        log(when (s) {
            is PairingHandshake.Step.Info -> "  · ${s.message}"
            is PairingHandshake.Step.Success -> "  ✓ ${s.message}"
            is PairingHandshake.Step.Failure -> "  ✗ ${s.message}"
        })
    }

    fun setupLog(s: AirplayStreamSession.Step) = runOnUiThread {
        log(when (s) {
            is AirplayStreamSession.Step.Info -> "  · ${s.message}"
            is AirplayStreamSession.Step.Success -> "  ✓ ${s.message}"
            is AirplayStreamSession.Step.Failure -> "  ✗ ${s.message}"
        })
    }
}
