/*
 * Composable navigation destination that renders the settings screen with the navigation
 * controller and the CastActions given at construction.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class SettingsRoute(
    private val nav: NavHostController,
    private val actions: CastActions,
) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) { SettingsScreen(nav, actions) }
}
