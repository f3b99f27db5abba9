/*
 * Callback that closes the update dialog and then opens the stored update URL through the Compose
 * UriHandler.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class OpenUpdateUrl(
    private val uriHandler: UriHandler,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateUrl: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the URI is opened, so it stays closed even if openUri
        // throws.
        showUpdateDialog.value = false
        uriHandler.openUri(updateUrl.value)
    }
}
