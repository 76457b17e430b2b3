package com.pridazo.sender.pairing

/** HomeKit-style pairing with an AirPlay receiver at [host]:[port]. */
class PairingHandshake(private val host: String, private val port: Int) {
    sealed class Step {
        abstract val message: String
        class Info(override val message: String) : Step()
        class Success(override val message: String) : Step()
        class Failure(override val message: String) : Step()
    }

    /** PIN pair-setup; blocks. */
    fun pairSetup(pin: String, onStep: (Step) -> Unit, verifyAfter: Boolean): Boolean =
        throw NotImplementedError("issue 5: pair-setup")

    /** Pair-verify with the kept keys; blocks. */
    fun pairVerify(onStep: (Step) -> Unit): Boolean = throw NotImplementedError("issue 5: pair-verify")
}
