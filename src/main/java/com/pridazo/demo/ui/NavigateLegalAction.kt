/*
 * Navigates to the "legal" route and pushes it onto the controller's back stack.
 */
package com.pridazo.demo.ui

import androidx.navigation.NavHostController

internal class NavigateLegalAction(private val nav: NavHostController) : () -> Unit {
  override fun invoke() {
    nav.navigate("legal")
  }
}
