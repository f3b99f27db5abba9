/*
 * Once a minute while the service runs, gets the latest location, logs and uploads it, and sends
 * any pending follow-up SMS once coordinates exist. When no fresh fix arrives, it uses the last
 * known good coordinates and logs LAST_KNOWN instead of PING.
 */
package com.example.panicbutton

import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun PanicService.runLocationTicker(
    scheduleStartMs: Long,
    settings: PanicSettings
) {
    var tick = 1L
    while (isRunning) {
        // Ticks are timed from scheduleStartMs, not from the last wake-up, so delays don't build
        // up: with a start of 1000, tick 3 aims at 181000. If that time has already passed, waitMs
        // is 0 and the tick runs at once.
        val nextTickAt = scheduleStartMs + tick * 60_000L
        val waitMs = max(0L, nextTickAt - System.currentTimeMillis())
        delay(waitMs)

        val latest = locationHelper?.getLatestLocation()
        if (latest != null) {
            lastKnownGoodLat = latest.latitude
            lastKnownGoodLon = latest.longitude
        }
        appendLocationToLog(
            lat = latest?.latitude ?: lastKnownGoodLat,
            lon = latest?.longitude ?: lastKnownGoodLon,
            source = if (latest != null) "PING" else "LAST_KNOWN"
        )
        uploadCurrentLocationLog()

        val currentLat = latest?.latitude ?: lastKnownGoodLat
        val currentLon = latest?.longitude ?: lastKnownGoodLon

        // Follow-up SMS wait until some coordinate is known, either fresh or last known.
        if (shouldSendStartupFollowupSms && !startupFollowupSmsSent && currentLat != null && currentLon != null) {
            sendStartupLocationFollowupSms(settings, currentLat, currentLon)
        }

        if (bootRecoveryMode && !bootRecoveryFollowupSmsSent && currentLat != null && currentLon != null) {
            sendBootRecoveryLocationFollowupSms(currentLat, currentLon)
        }

        AppPrefs(applicationContext).setServiceStatus("Йде запис: $currentMicSourceLabel, координати оновлено")
        tick++
    }
}
