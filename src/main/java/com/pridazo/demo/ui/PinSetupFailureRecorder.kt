package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake
import kotlin.jvm.internal.Ref

// Records the message of a failed pairing step during PIN setup.
internal class PinSetupFailureRecorder(private val step: Ref.ObjectRef<String>) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) {
        // Only Failure steps write; a later failure overwrites an earlier one, so the last wins.
        if (s is PairingHandshake.Step.Failure) step.element = s.message
    }
}
