/*
 * Option for popUpTo that removes the target destination itself as well.
 */
package com.pridazo.demo.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) { builder.inclusive = true }
}
