/*
 * Navigates to the "protocols" route and pushes it onto the controller's back stack.
 */
package com.pridazo.demo.ui

import androidx.navigation.NavHostController

internal class NavigateProtocolsAction(private val nav: NavHostController) : () -> Unit {
  override fun invoke() {
    nav.navigate("protocols")
  }
}
