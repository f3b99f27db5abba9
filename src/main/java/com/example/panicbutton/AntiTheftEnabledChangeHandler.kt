/*
 * Copies a switch's new boolean into the shared anti-theft state, so composables reading it update
 * at once.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class AntiTheftEnabledChangeHandler(
	private val antiTheftEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
	override fun invoke(enabled: Boolean) {
		antiTheftEnabled.value = enabled
	}
}
