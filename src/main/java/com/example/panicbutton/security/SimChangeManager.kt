package com.example.panicbutton.security

import android.content.Context
import android.telephony.SubscriptionManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.panicbutton.AppPrefs
import com.example.panicbutton.LocationHelper
import com.example.panicbutton.PanicService
import com.example.panicbutton.SmsSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Keeps the active SIM set as a reference and, while the anti-theft rule is on, texts the chosen
 * number with the position when the set differs from it.
 */
class SimChangeManager(private val context: Context) {
    private val prefs = AppPrefs(context)

    /** The active SIM set as text ("no_sim" for none), or null when it can't be read. */
    private fun readActiveSimSet(): String? = try {
        val subscriptions = context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty()
        subscriptions.map { "${it.simSlotIndex}:${it.subscriptionId}" }.sorted().joinToString(",").ifEmpty { NO_SIM }
    } catch (_: SecurityException) {
        null
    }

    fun rememberCurrentSimState(): Boolean {
        val current = readActiveSimSet() ?: return false
        prefs.setSimReference(current)
        prefs.appendSecurityLog("[${now()}] SIM reference remembered\nsims=$current")
        return true
    }

    suspend fun checkForSimChange(reason: String) {
        if (!prefs.isAntiTheftEnabled()) return
        val reference = prefs.getSimReference() ?: return
        val current = readActiveSimSet() ?: return
        if (current == reference) return

        val location = LocationHelper(context).getLastKnownLocationSafe()
        val time = now()
        val text = prefs.getAntiTheftMessageTemplate()
            .replace("{map}", location?.let { PanicService.mapLink(it.latitude, it.longitude) } ?: "координати невідомі")
            .replace("{time}", time)
            .replace("{reason}", reason)
            .replace("{lat}", location?.latitude?.toString() ?: "-")
            .replace("{lon}", location?.longitude?.toString() ?: "-")
        val phone = prefs.getAntiTheftPhoneNumber().trim()
        val result = if (phone.isBlank()) "no_recipient" else SmsSender(context).sendAndAwait(phone, text).details
        prefs.appendSecurityLog("[$time] SIM change detected\nreason=$reason\nfrom=$reference\nto=$current\nsms=$phone=$result")
        prefs.setSimReference(current)
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    companion object {
        const val NO_SIM = "no_sim"
    }
}

/** The background check that runs about 20 s after a SIM state change or a boot. */
class SimCheckWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        SimChangeManager(applicationContext).checkForSimChange(inputData.getString(KEY_REASON) ?: "sim_state_changed")
        return Result.success()
    }

    companion object {
        private const val KEY_REASON = "reason"

        fun enqueue(context: Context, reason: String) {
            val request = OneTimeWorkRequestBuilder<SimCheckWorker>()
                .setInputData(workDataOf(KEY_REASON to reason))
                .setInitialDelay(20, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("sim_change_check", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
