/*
 * Navigation options that pop the back stack up to and including splash, so Back cannot return to
 * it.
 */
package com.pridazo.demo.ui

import androidx.navigation.NavOptionsBuilder

internal object SplashNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) { builder.popUpTo("splash", PopUpToInclusive) }
}
