/*
 * Callback that hides the update dialog by setting its shared flag to false and changes nothing
 * else.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class DismissUpdateDialog(
    private val showUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}
