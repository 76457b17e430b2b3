/*
 * Button callback that passes the screen-mirror cast request to the supplied CastActions.
 */
package com.pridazo.demo.ui

internal class MirrorScreenCastAction(private val actions: CastActions) : () -> Unit {
  override fun invoke() {
    actions.requestScreenMirrorCast()
  }
}
