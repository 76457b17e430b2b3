/*
 * Callback that prepares a clean join on the current caster.
 */
package com.pridazo.demo.ui

import com.pridazo.sender.screen.ScreenMirrorCaster
import kotlin.jvm.internal.Ref

internal class CleanJoinCall(private val caster: Ref.ObjectRef<ScreenMirrorCaster?>) :
    () -> Unit {
    override fun invoke() {
        // Read at each call; a null caster does nothing.
        caster.element?.prepareCleanJoin()
    }
}
