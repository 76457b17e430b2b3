/*
 * Provides the shared screen scaffolding and two simple screens. ScreenColumn lays out a
 * full-size, vertically scrolling column with 20 dp padding and 14 dp gaps. It puts a ScreenHeader
 * first and the caller's content after it, and the header's arrow pops the navigation back stack.
 * LegalScreen and ProtocolsScreen both build on ScreenColumn and take their strings from L10n.s
 * when they are composed.
 */
package com.pridazo.demo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pridazo.demo.ui.theme.Aurora

/** A back arrow and the screen's title. */
@Composable
internal fun ScreenHeader(title: String, nav: NavHostController) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrow leaves the screen by popping the navigation back stack, so it returns to
        // whatever destination sits below this one.
        IconButton(onClick = { nav.popBackStack() }) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = L10n.s.back, tint = Aurora.textPrimary)
        }
        Text(title, color = Aurora.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** A scrolling screen under a [ScreenHeader]. */
@Composable
internal fun ScreenColumn(title: String, nav: NavHostController, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 20 dp padding scrolls with the content instead
    // of staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader(title, nav)
        // The content runs inside the same Column, so its children follow the header and share the
        // 14 dp spacing.
        content()
    }
}

@Composable
internal fun LegalScreen(nav: NavHostController) {
    val s = L10n.s
    val ctx = LocalContext.current
    // The three buttons hand their clicks to action objects that capture this Context.
    ScreenColumn(s.legal, nav) {
        GlassButton(s.privacy, onClick = OpenPrivacyAction(ctx))
        GlassButton(s.terms, onClick = OpenTermsAction(ctx))
        GlassButton(s.emailDeveloper, onClick = EmailDeveloperAction(ctx))
    }
}

@Composable
internal fun ProtocolsScreen(nav: NavHostController) {
    val s = L10n.s
    ScreenColumn(s.protocols, nav) {
        // The protocol list is one localized string, and each of its lines becomes its own Text.
        // An empty string still gives one empty line, because lines() returns a single element for
        // it.
        s.protocolList.lines().forEach { Text(it, color = Aurora.textPrimary, fontSize = 15.sp) }
    }
}
