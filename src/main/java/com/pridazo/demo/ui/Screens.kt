package com.pridazo.demo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun MirrorScreen(nav: NavHostController, actions: CastActions): Unit =
    throw NotImplementedError("issue 3: mirror screen")

@Composable
internal fun SettingsScreen(nav: NavHostController, actions: CastActions): Unit =
    throw NotImplementedError("issue 3: settings screen")

@Composable
internal fun MediaListScreen(nav: NavHostController, isVideo: Boolean): Unit =
    throw NotImplementedError("issue 3: media lists")

@Composable
internal fun LegalScreen(nav: NavHostController): Unit = throw NotImplementedError("issue 3: legal screen")

@Composable
internal fun ProtocolsScreen(nav: NavHostController): Unit = throw NotImplementedError("issue 3: protocols screen")
