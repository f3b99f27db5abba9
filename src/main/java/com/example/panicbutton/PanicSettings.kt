/*
 * Holds the user's alarm configuration as an immutable value with defaults; chunkMinutes is stored
 * as text, and the default message template has a {map} placeholder.
 */
package com.example.panicbutton

data class PanicSettings(
    val contactNumber: String = "",
    val messageTemplate: String =
        "У мене проблема. Мене зупинили. Моє місцезнаходження: {map}",
    val driveTreeUri: String = "",
    val chunkMinutes: String = "2",
    val serviceStatus: String = "Запис не йде",
    val isAlarmActive: Boolean = false,
    val googleAccountEmail: String = "",
    val googleFolderId: String = "",
    val preferExternalMic: Boolean = false
)
