package com.example.panicbutton

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** The newest release as the update URL's JSON describes it. */
data class RemoteVersionInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val changelog: String
)

internal suspend fun checkForUpdates(
    context: Context,
    isChecking: MutableState<Boolean>,
    status: MutableState<String>,
    remoteVersion: MutableState<RemoteVersionInfo?>,
    updateAvailable: MutableState<Boolean>
) {
    isChecking.value = true
    updateAvailable.value = false
    status.value = "Перевірка оновлень..."
    try {
        val url = AppPrefs(context).getUpdateUrl()
        val json = withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }
        val info = RemoteVersionInfo(
            versionCode = json.getLong("versionCode"),
            versionName = json.optString("versionName"),
            apkUrl = json.getString("apkUrl"),
            changelog = json.optString("changelog")
        )
        remoteVersion.value = info
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        updateAvailable.value = info.versionCode > installed
        status.value = if (updateAvailable.value) "Доступна нова версія ${info.versionName}" else "Встановлено останню версію"
    } catch (_: JSONException) {
        status.value = "Некоректна відповідь сервера оновлень"
    } catch (_: IOException) {
        status.value = "Сервер оновлень недоступний"
    } finally {
        isChecking.value = false
    }
}
