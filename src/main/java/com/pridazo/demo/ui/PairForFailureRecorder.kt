package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake
import kotlin.jvm.internal.Ref

// Records the message of a failed pairing step.
internal class PairForFailureRecorder(private val step: Ref.ObjectRef<String>) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) {
        // Only the last Failure message survives; progress steps leave the ref unchanged.
        if (s is PairingHandshake.Step.Failure) step.element = s.message
    }
}
