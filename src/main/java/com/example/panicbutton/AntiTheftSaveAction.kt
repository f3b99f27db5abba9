/*
 * Saves the anti-theft form in a coroutine on the given scope. It writes the enabled flag, phone
 * number and message template to prefs in that order, then reloads the security log, clears the
 * unsaved marker and shows a long toast.
 */
package com.example.panicbutton

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AntiTheftSaveAction(
	private val scope: CoroutineScope,
	private val prefs: AppPrefs,
	private val context: Context,
	private val antiTheftEnabled: MutableState<Boolean>,
	private val antiTheftPhone: MutableState<String>,
	private val antiTheftMessage: MutableState<String>,
	private val antiTheftLog: MutableState<String>,
	private val antiTheftNeedsExplicitSave: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		scope.launch {
			prefs.setAntiTheftEnabled(antiTheftEnabled.value)
			prefs.setAntiTheftPhoneNumber(antiTheftPhone.value)
			prefs.setAntiTheftMessageTemplate(antiTheftMessage.value)
			antiTheftLog.value = prefs.getSecurityLog()
			// Runs only after all three writes and the log read finish, so a write that throws
			// leaves the form still marked as needing a save.
			antiTheftNeedsExplicitSave.value = false
			Toast.makeText(context, "Налаштування протиугону збережено", Toast.LENGTH_LONG).show()
		}
	}
}
