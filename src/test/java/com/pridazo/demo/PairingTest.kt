package com.pridazo.demo

import android.widget.EditText
import android.widget.TextView
import com.pridazo.stubs.AirplayReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Made per test instance, so each test has a fresh receiver with a new random PIN and no
     * paired controllers.
     */
    private val receiver = AirplayReceiver().start()
    private val screen = Robolectric.buildActivity(PairingDemoActivity::class.java).setup().get()

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /** Clicks [button] and waits until the log has a line starting with one of [ends]. */
    private fun run(button: Int, vararg ends: String): String {
        val log = screen.findViewById<TextView>(R.id.txtLog)
        // Only text added after the click is searched, so a marker left by an earlier run cannot
        // end this one.
        val before = log.text.length
        screen.findViewById<android.view.View>(button).performClick()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // Robolectric leaves work posted to the main looper queued until idled, so the log can
            // only change between these calls.
            shadowOf(Looper.getMainLooper()).idle()
            val added = log.text.substring(before)
            if (ends.any { added.contains(it) }) return added
            Thread.sleep(20)
        }
        error("log stalled: ${log.text}")
    }

    @Test
    fun theRightPinPairsThenVerifyNeedsNoPin() {
        type(R.id.inputHost, "127.0.0.1")
        type(R.id.inputPairPort, receiver.port.toString())
        type(R.id.inputPin, receiver.pin)
        val setup = run(R.id.btnPairSetup, "✓ RECORD", "✗")
        check("✓ paired with ${receiver.deviceId}" in setup && "✓ SETUP" in setup && "✓ RECORD" in setup) { setup }
        // An empty PIN shows that verify relies on the keys kept from pair-setup, not on the PIN.
        type(R.id.inputPin, "")
        val verify = run(R.id.btnCastVerify, "✓ verified", "✗")
        check("✓ verified" in verify) { verify }
    }

    @Test
    fun theCaptureCastStreamsAndWritesItsPeakLog() {
        ShadowAudioRecord.setSource(CountingSource())
        shadowOf(screen.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        type(R.id.inputHost, "127.0.0.1")
        type(R.id.inputPairPort, receiver.port.toString())
        type(R.id.inputPin, receiver.pin)
        run(R.id.btnPairSetup, "✓ RECORD", "✗")
        val peaks = java.io.File(screen.filesDir, "capture-peaks.log")
        screen.findViewById<android.view.View>(R.id.btnCaptureCast).performClick()
        until("peaks logged") { peaks.exists() && peaks.readText().contains("cap#50 peak=") }
        check(checkCounting(receiver.pcmBytes()) > 0)
        val end = run(R.id.btnCapture, "capture-cast ended", "✗")
        // The receiver's last RTSP method must be TEARDOWN, so the cast ended the session rather
        // than just dropping it.
        check("✓ capture-cast ended" in end && receiver.requests.last() == "TEARDOWN") { end }
    }

    @Test
    fun aWrongPinFails() {
        type(R.id.inputHost, "127.0.0.1")
        type(R.id.inputPairPort, receiver.port.toString())
        // The PIN is 0000, or 1111 when the random PIN is itself 0000, so it never matches.
        type(R.id.inputPin, if (receiver.pin == "0000") "1111" else "0000")
        val setup = run(R.id.btnPairSetup, "✗")
        check("authentication failed" in setup && "paired" !in setup) { setup }
        // With "✓ verified" as an end, run returns at once if verify succeeds, and the check fails
        // with the log instead of timing out.
        val verify = run(R.id.btnCastVerify, "✗", "✓ verified")
        check("not paired" in verify) { verify }
    }
}
