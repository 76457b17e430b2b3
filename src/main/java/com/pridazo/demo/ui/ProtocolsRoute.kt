/*
 * Composable navigation destination that renders the protocols screen and hands it the navigation
 * controller.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ProtocolsRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) { ProtocolsScreen(nav) }
}
