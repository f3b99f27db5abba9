package com.example.panicbutton

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The app's settings and logs in SharedPreferences; settingsFlow emits now and on every change.
 */
class AppPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("panic_prefs", Context.MODE_PRIVATE)
    private val defaultUpdateUrl = context.getString(R.string.update_url)

    val settingsFlow: Flow<PanicSettings> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(readSettings()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(readSettings())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    private fun readSettings() = PanicSettings().let { default ->
        PanicSettings(
            contactNumber = text(KEY_CONTACT, default.contactNumber),
            messageTemplate = text(KEY_TEMPLATE, default.messageTemplate),
            driveTreeUri = text(KEY_DRIVE_TREE_URI, default.driveTreeUri),
            chunkMinutes = text(KEY_CHUNK_MINUTES, default.chunkMinutes),
            serviceStatus = text(KEY_SERVICE_STATUS, default.serviceStatus),
            isAlarmActive = prefs.getBoolean(KEY_ALARM_ACTIVE, default.isAlarmActive)
        )
    }

    private fun text(key: String, default: String) = prefs.getString(key, default) ?: default

    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun setContactNumber(value: String) = put(KEY_CONTACT, value)
    fun setMessageTemplate(value: String) = put(KEY_TEMPLATE, value)
    fun setChunkMinutes(value: String) = put(KEY_CHUNK_MINUTES, value)
    fun setDriveTreeUri(value: String) = put(KEY_DRIVE_TREE_URI, value)
    fun setServiceStatus(value: String) = put(KEY_SERVICE_STATUS, value)
    fun setAlarmActive(active: Boolean) = prefs.edit().putBoolean(KEY_ALARM_ACTIVE, active).apply()

    fun getUpdateUrl() = text(KEY_UPDATE_URL, defaultUpdateUrl)
    fun setUpdateUrl(value: String) = put(KEY_UPDATE_URL, value)

    fun isAntiTheftEnabled() = prefs.getBoolean(KEY_ANTI_THEFT_ENABLED, false)
    fun setAntiTheftEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_ANTI_THEFT_ENABLED, enabled).apply()
    fun getAntiTheftPhoneNumber() = text(KEY_ANTI_THEFT_PHONE, "")
    fun setAntiTheftPhoneNumber(value: String) = put(KEY_ANTI_THEFT_PHONE, value)
    fun getAntiTheftMessageTemplate() = text(KEY_ANTI_THEFT_TEMPLATE, DEFAULT_ANTI_THEFT_TEMPLATE)
    fun setAntiTheftMessageTemplate(value: String) = put(KEY_ANTI_THEFT_TEMPLATE, value)

    /** The active SIM set taken as the reference, or null while none is remembered. */
    fun getSimReference(): String? = prefs.getString(KEY_SIM_REFERENCE, null)
    fun setSimReference(value: String) = put(KEY_SIM_REFERENCE, value)

    fun getSecurityLog() = text(KEY_SECURITY_LOG, "")
    fun appendSecurityLog(entry: String) = synchronized(AppPrefs::class.java) {
        put(KEY_SECURITY_LOG, getSecurityLog().let { if (it.isEmpty()) entry else "$it\n\n$entry" })
    }

    private companion object {
        const val KEY_CONTACT = "contact_number"
        const val KEY_TEMPLATE = "message_template"
        const val KEY_DRIVE_TREE_URI = "drive_tree_uri"
        const val KEY_CHUNK_MINUTES = "chunk_minutes"
        const val KEY_SERVICE_STATUS = "service_status"
        const val KEY_ALARM_ACTIVE = "alarm_active"
        const val KEY_UPDATE_URL = "update_url"
        const val KEY_ANTI_THEFT_ENABLED = "anti_theft_enabled"
        const val KEY_ANTI_THEFT_PHONE = "anti_theft_phone"
        const val KEY_ANTI_THEFT_TEMPLATE = "anti_theft_template"
        const val KEY_SIM_REFERENCE = "sim_reference"
        const val KEY_SECURITY_LOG = "security_log"
        const val DEFAULT_ANTI_THEFT_TEMPLATE =
            "Увага! Змінено SIM-картку ({reason}) о {time}. Місцезнаходження телефону: {map}"
    }
}
