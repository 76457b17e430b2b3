/*
 * Composable navigation destination that renders the mirror screen with the navigation controller
 * and the CastActions given at construction.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MirrorRoute(
    private val nav: NavHostController,
    private val actions: CastActions,
) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) { MirrorScreen(nav, actions) }
}
