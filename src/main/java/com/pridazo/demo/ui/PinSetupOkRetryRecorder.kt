package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake
import kotlin.jvm.internal.Ref

// Records the message of a failed pairing step during a retried PIN setup.
internal class PinSetupOkRetryRecorder(private val step: Ref.ObjectRef<String>) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) {
        // Each Failure replaces the stored message, so afterwards it holds the last one.
        if (s is PairingHandshake.Step.Failure) step.element = s.message
    }
}
