package com.example.panicbutton

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.panicbutton.security.SimChangeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AntiTheftPhoneChange(
    private val antiTheftPhone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        antiTheftPhone.value = value
    }
}

internal class AntiTheftMessageChange(
    private val antiTheftMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        antiTheftMessage.value = value
    }
}

/**
 * Turns the rule on in the screen and takes the active SIM set as the reference; AntiTheftSaveAction
 * then writes the settings, which the card asks for through the explicit-save flag.
 */
internal class AntiTheftStartClick(
    private val scope: CoroutineScope,
    private val prefs: AppPrefs,
    private val manager: SimChangeManager,
    private val context: Context,
    private val antiTheftEnabled: MutableState<Boolean>,
    private val antiTheftPhone: MutableState<String>,
    private val antiTheftMessage: MutableState<String>,
    private val antiTheftLog: MutableState<String>,
    private val antiTheftSimRemembered: MutableState<Boolean>,
    private val antiTheftNeedsExplicitSave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            antiTheftEnabled.value = true
            antiTheftSimRemembered.value = manager.rememberCurrentSimState()
            antiTheftLog.value = prefs.getSecurityLog()
            antiTheftNeedsExplicitSave.value = true
            Toast.makeText(context, "Поточний стан SIM запам’ятовано. Збережіть налаштування.", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Writes the number and the text only; the rule and the explicit-save flag stay as they are.
 */
internal class AntiTheftSaveClick(
    private val scope: CoroutineScope,
    private val prefs: AppPrefs,
    private val manager: SimChangeManager,
    private val context: Context,
    private val antiTheftEnabled: MutableState<Boolean>,
    private val antiTheftPhone: MutableState<String>,
    private val antiTheftMessage: MutableState<String>,
    private val antiTheftLog: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.setAntiTheftPhoneNumber(antiTheftPhone.value)
            prefs.setAntiTheftMessageTemplate(antiTheftMessage.value)
            antiTheftLog.value = prefs.getSecurityLog()
            Toast.makeText(context, "Номер і текст SMS збережено", Toast.LENGTH_LONG).show()
        }
    }
}
