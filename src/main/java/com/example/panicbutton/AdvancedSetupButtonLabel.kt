/*
 * Picks the advanced-setup button text: one label while the shared flag is true, the other
 * otherwise. Reading the value here makes the label recompose when the flag changes.
 */
package com.example.panicbutton

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AdvancedSetupButtonLabel(showAdvancedSetup: MutableState<Boolean>) {
	Text(
		text = if (showAdvancedSetup.value) {
			"Сховати додаткове налаштування"
		} else {
			"Додаткове налаштування, якщо автоматично не спрацювало"
		},
	)
}
