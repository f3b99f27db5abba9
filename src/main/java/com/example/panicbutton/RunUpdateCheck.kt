/*
 * Runs the update check, and when it reports an update, opens the update dialog and fills in the
 * download URL and changelog from the fetched remote version.
 */
package com.example.panicbutton

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun runUpdateCheck(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    remoteVersionInfo: MutableState<RemoteVersionInfo?>,
    updateAvailable: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>,
    updateUrl: MutableState<String>,
    updateText: MutableState<String>
) {
    // The states below are read only after this call returns, so the code sees whatever values it
    // left.
    checkForUpdates(
        context = context,
        isChecking = isCheckingUpdate,
        status = updateStatusText,
        remoteVersion = remoteVersionInfo,
        updateAvailable = updateAvailable
    )
    if (updateAvailable.value) {
        showUpdateDialog.value = true
        // If no remote version is set, the URL and changelog become empty strings rather than
        // null.
        updateUrl.value = remoteVersionInfo.value?.apkUrl ?: ""
        updateText.value = remoteVersionInfo.value?.changelog ?: ""
    }
}
