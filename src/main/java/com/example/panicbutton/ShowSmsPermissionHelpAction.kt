/*
 * Sets the shared flag that shows the SMS permission help; this action never clears it.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class ShowSmsPermissionHelpAction(
	private val showSmsPermissionHelp: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		showSmsPermissionHelp.value = true
	}
}
