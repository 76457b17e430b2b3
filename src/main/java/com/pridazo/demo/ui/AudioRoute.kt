/*
 * Composable navigation destination that shows the media list screen in audio mode, passing the
 * navigation controller through unchanged.
 */
package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AudioRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(backStackEntry: NavBackStackEntry) {
        MediaListScreen(nav, isVideo = false)
    }
}
