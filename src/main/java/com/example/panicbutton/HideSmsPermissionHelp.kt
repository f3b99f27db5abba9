/*
 * Callback that hides the SMS permission help by setting its shared flag to false and changes
 * nothing else.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class HideSmsPermissionHelp(
    private val showSmsPermissionHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSmsPermissionHelp.value = false
    }
}
