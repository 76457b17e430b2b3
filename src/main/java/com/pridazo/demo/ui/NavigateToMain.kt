/*
 * Callback that goes to main and removes splash from the back stack.
 */
package com.pridazo.demo.ui

import androidx.navigation.NavHostController

internal class NavigateToMain(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("main", SplashNavOptions) }
}
