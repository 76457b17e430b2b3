package com.pridazo.demo.ui

import com.pridazo.sender.pairing.PairingHandshake

// Step callback that ignores pairing progress.
internal object PairForStepIgnore : (PairingHandshake.Step) -> Unit {
    /**
     * Empty body: progress and failure steps alike are discarded.
     */
    override fun invoke(it: PairingHandshake.Step) {
    }
}
