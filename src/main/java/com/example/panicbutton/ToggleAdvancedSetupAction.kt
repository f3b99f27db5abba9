/*
 * Flips the shared advanced-setup flag, so repeated calls alternate between showing and hiding
 * that section.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class ToggleAdvancedSetupAction(
	private val showAdvancedSetup: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		showAdvancedSetup.value = !showAdvancedSetup.value
	}
}
