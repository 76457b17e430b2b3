/*
 * Composable destination that shows the splash screen, which calls NavigateToMain when it is done
 * so the app moves to main.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class SplashRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) {
        SplashScreen(onDone = NavigateToMain(nav))
    }
}
