/*
 * Composable navigation destination that renders the main screen and hands it the navigation
 * controller.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) { MainScreen(nav) }
}
