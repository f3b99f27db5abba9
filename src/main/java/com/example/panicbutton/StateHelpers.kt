package com.example.panicbutton

import androidx.compose.runtime.MutableState

// Named reads and writes of the screen's state holders.
internal fun MutableState<String>.setChunk(value: String) { this.value = value }
internal fun MutableState<Boolean>.setShowUpdateDialog(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setShowSmsPermissionHelp(value: Boolean) { this.value = value }
internal fun MutableState<String>.readUpdateUrl(): String = value
internal fun MutableState<Boolean>.readUpdateAvailable(): Boolean = value
internal fun MutableState<String>.setUpdateUrl(value: String) { this.value = value }
internal fun MutableState<String>.setUpdateText(value: String) { this.value = value }
internal fun MutableState<RemoteVersionInfo?>.readRemoteVersionInfo(): RemoteVersionInfo? = value
