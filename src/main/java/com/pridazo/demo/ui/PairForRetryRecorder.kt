package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake
import kotlin.jvm.internal.Ref

// Records the message of a failed pairing step on retry.
internal class PairForRetryRecorder(private val step: Ref.ObjectRef<String>) : (PairingHandshake.Step) -> Unit {
    override fun invoke(s: PairingHandshake.Step) {
        // Overwrites on each Failure, so the retry reports its final failure message.
        if (s is PairingHandshake.Step.Failure) step.element = s.message
    }
}
