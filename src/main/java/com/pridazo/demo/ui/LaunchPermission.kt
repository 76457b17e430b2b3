/*
 * Click handler that requests one permission through an activity-result launcher, whose callback
 * receives the granted Boolean.
 */
package com.pridazo.demo.ui

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchPermission(
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val perm: String,
) : () -> Unit {
    override fun invoke() { launcher.launch(perm) }
}
