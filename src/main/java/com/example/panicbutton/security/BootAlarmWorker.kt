/*
 * Resumes an alarm mode that was active before the phone was turned off, running as background
 * work after a restart or unlock. It takes one snapshot of the saved settings and returns at once
 * if the alarm is off. While the user is still locked it logs and retries. Once unlocked, it waits
 * up to 30 seconds for a location and texts each configured number. If that first text had no
 * coordinates, it waits up to 90 seconds more and sends a follow-up. Finally it restarts the panic
 * foreground service in recovery mode, recording each outcome in the security log and the status
 * text.
 */
package com.example.panicbutton.security

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.UserManager
import androidx.core.content.ContextCompat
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class BootAlarmWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // A missing reason falls back to "boot_completed", which buildBootAlertMessage turns into
        // its restart wording.
        val reason = inputData.getString(KEY_REASON) ?: "boot_completed"
        val prefs = AppPrefs(applicationContext)
        // first() reads a single snapshot, so settings changed while this run is working are not
        // seen until the next run.
        val settings = prefs.settingsFlow.first()

        // When the alarm is off, the worker ends without logging, texting or restarting anything.
        if (!settings.isAlarmActive) return Result.success()

        // If no UserManager is returned, the user is treated as unlocked so the run is not
        // stalled.
        val userUnlocked = applicationContext.getSystemService(UserManager::class.java)?.isUserUnlocked ?: true
        if (!userUnlocked) {
            prefs.appendSecurityLog(
                """
                [${now()}] Boot panic postponed
                reason=$reason
                result=user_not_unlocked_yet
                attempt=$runAttemptCount
                """.trimIndent()
            )
            // runAttemptCount starts at 0, so counts 0 through 4 retry and the run with count 5
            // fails, giving at most six runs. The gaps between runs follow WorkManager's backoff
            // policy.
            return if (runAttemptCount < 5) Result.retry() else Result.failure()
        }

        prefs.setServiceStatus("Відновлення тривоги після увімкнення телефону...")

        val locationHelper = LocationHelper(applicationContext)
        // This blocks for up to 30 seconds and yields null if no source produced a location in
        // that time.
        val location = acquireBootLocation(locationHelper)

        // A linked set keeps the contact number first and drops a duplicate. For example, if both
        // numbers trim to the same value, that phone gets one text, not two. Blank numbers are
        // never added.
        val destinations = linkedSetOf<String>().apply {
            settings.contactNumber.trim().takeIf { it.isNotBlank() }?.let { add(it) }
            prefs.getAntiTheftPhoneNumber().trim().takeIf { it.isNotBlank() }?.let { add(it) }
        }

        val hasSendPermission = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED

        // Only one of the three branches runs. In every case the service restart below still
        // happens.
        if (!hasSendPermission) {
            prefs.appendSecurityLog(
                """
                [${now()}] Boot panic SMS skipped
                reason=$reason
                result=send_sms_permission_missing
                """.trimIndent()
            )
        } else if (destinations.isEmpty()) {
            prefs.appendSecurityLog(
                """
                [${now()}] Boot panic SMS skipped
                reason=$reason
                result=no_recipients
                """.trimIndent()
            )
        } else {
            val firstMessage = buildBootAlertMessage(reason, location)
            // Texts go out one recipient at a time, each awaited. Each entry is recorded as
            // "number=details" whether or not the send worked.
            val firstAttempt = destinations.map { destination ->
                "$destination=${sendSmsSafe(destination, firstMessage).details}"
            }

            // The first SMS went out without coordinates, so a second one follows once they are known.
            val followup = if (location == null && firstAttempt.isNotEmpty()) {
                // A second wait of up to 90 seconds means location polling alone can take about
                // two minutes of this run.
                val latestLocation = waitForFollowupLocation(locationHelper)
                if (latestLocation == null) {
                    "location_not_available"
                } else {
                    val followupMessage = buildBootFollowupMessage(latestLocation)
                    destinations.map { destination ->
                        "$destination=${sendSmsSafe(destination, followupMessage).details}"
                    }.joinToString(";")
                }
            } else {
                "not_requested"
            }

            // A single log entry records the recipients, the first results and the follow-up
            // results for both rounds.
            prefs.appendSecurityLog(
                """
                [${now()}] Boot panic SMS processed
                reason=$reason
                recipients=${destinations.joinToString(",")}
                results=${firstAttempt.joinToString(";")}
                followup_results=$followup
                """.trimIndent()
            )
        }

        val serviceRestored = restartPanicService()

        prefs.setServiceStatus(
            if (serviceRestored) {
                "Тривогу відновлено після увімкнення телефону"
            } else {
                "Не вдалося автоматично відновити тривогу після увімкнення"
            }
        )

        prefs.appendSecurityLog(
            """
            [${now()}] Boot panic service restart
            reason=$reason
            restarted=$serviceRestored
            """.trimIndent()
        )

        return Result.success()
    }

    private fun buildBootAlertMessage(reason: String, location: Location?): String {
        // Unmapped reasons are shown with underscores turned into spaces, so "screen_on" becomes
        // "screen on".
        val reasonText = when (reason) {
            "boot_completed" -> "після увімкнення телефону"
            "user_unlocked" -> "після розблокування телефону"
            else -> reason.replace('_', ' ')
        }

        // orEmpty turns a null location into "", so the blank check below picks the text that
        // promises a second SMS. That promise matches the follow-up rule in doWork.
        val mapLink = location?.let {
            "https://maps.google.com/?q=${it.latitude},${it.longitude}"
        }.orEmpty()

        return if (mapLink.isNotBlank()) {
            "Телефон щойно знову увімкнули, хоча перед вимкненням був активний режим тривоги. " +
                "Причина події: $reasonText. Час: ${now()}. Місцезнаходження: $mapLink"
        } else {
            "Телефон щойно знову увімкнули, хоча перед вимкненням був активний режим тривоги. " +
                "Причина події: $reasonText. Час: ${now()}. Координати ще не визначені. " +
                "Очікуйте друге SMS з місцезнаходженням."
        }
    }

    private fun buildBootFollowupMessage(location: Location): String {
        val mapLink = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
        return "Друге SMS після увімкнення телефону: координати визначено. " +
            "Місцезнаходження: $mapLink Координати: ${location.latitude}, ${location.longitude}"
    }

    private suspend fun sendSmsSafe(destination: String, text: String): SmsSender.Result {
        // A new SmsSender is created for every send.
        return SmsSender(applicationContext).sendAndAwait(destination, text)
    }

    /**
     * The US locale keeps the digits and layout of log timestamps the same whatever the device
     * language is.
     */
    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private suspend fun acquireBootLocation(locationHelper: LocationHelper): Location? {
        return waitForLocationUpdate(
            locationHelper = locationHelper,
            totalWaitMs = 30_000L
        )
    }

    private suspend fun waitForFollowupLocation(locationHelper: LocationHelper): Location? {
        return waitForLocationUpdate(
            locationHelper = locationHelper,
            totalWaitMs = 90_000L
        )
    }

    /**
     * Each pass tries the latest update, then a fresh fix, then the last known fix, and the first
     * non-null one wins. Passes are two seconds apart. The deadline is only checked at the top of
     * the loop, so one pass and its delay can run past it.
     */
    private suspend fun waitForLocationUpdate(
        locationHelper: LocationHelper,
        totalWaitMs: Long
    ): Location? {
        return try {
            locationHelper.startLocationUpdates()
            val deadline = System.currentTimeMillis() + totalWaitMs
            while (System.currentTimeMillis() < deadline) {
                // Returning from inside let leaves the function, and the finally block still stops
                // updates. The same holds on timeout or coroutine cancellation.
                locationHelper.getLatestLocation()?.let { return it }
                locationHelper.getCurrentLocationSafe()?.let { return it }
                locationHelper.getLastKnownLocationSafe()?.let { return it }
                delay(2_000L)
            }
            null
        } finally {
            locationHelper.stopLocationUpdates()
        }
    }

    /**
     * Any Throwable raised while starting the service is reported as false rather than failing the
     * work.
     */
    private fun restartPanicService(): Boolean {
        return try {
            val recoveryIntent = Intent(applicationContext, PanicService::class.java).apply {
                action = PanicService.ACTION_START_RECOVERY
            }
            ContextCompat.startForegroundService(applicationContext, recoveryIntent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        /**
         * The same key is written by enqueue and read by doWork.
         */
        private const val KEY_REASON = "reason"
        private const val UNIQUE_WORK_NAME = "boot_alarm_check"

        /**
         * With REPLACE, a second trigger within the 25-second delay cancels the pending run, so
         * only the newest reason runs. For example, a restart followed quickly by an unlock runs
         * once, as "user_unlocked". A run already in progress is cancelled too.
         */
        fun enqueue(context: Context, reason: String) {
            val request = OneTimeWorkRequestBuilder<BootAlarmWorker>()
                .setInputData(workDataOf(KEY_REASON to reason))
                .setInitialDelay(25, TimeUnit.SECONDS)
                .addTag(UNIQUE_WORK_NAME)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
