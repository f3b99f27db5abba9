/*
 * Reloads the security log from prefs inside a coroutine, then opens the log dialog. The dialog
 * flag is set only after the fresh log text is already in state.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowAntiTheftLogAction(
	private val scope: CoroutineScope,
	private val prefs: AppPrefs,
	private val antiTheftLog: MutableState<String>,
	private val showAntiTheftLogDialog: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		scope.launch {
			antiTheftLog.value = prefs.getSecurityLog()
			showAntiTheftLogDialog.value = true
		}
	}
}
