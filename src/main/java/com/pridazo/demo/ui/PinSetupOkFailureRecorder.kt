package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake
import kotlin.jvm.internal.Ref

// Records the message of a failed pairing step during PIN setup.
internal class PinSetupOkFailureRecorder(private val step: Ref.ObjectRef<String>) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) {
        // Non-failure steps leave the ref untouched; if none fails, it keeps its prior value.
        if (s is PairingHandshake.Step.Failure) step.element = s.message
    }
}
