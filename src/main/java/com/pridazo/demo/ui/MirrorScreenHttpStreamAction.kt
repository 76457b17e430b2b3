/*
 * Button callback that asks the supplied CastActions to start an HTTP stream.
 */
package com.pridazo.demo.ui

internal class MirrorScreenHttpStreamAction(private val actions: CastActions) : () -> Unit {
  override fun invoke() {
    actions.requestHttpStream()
  }
}
