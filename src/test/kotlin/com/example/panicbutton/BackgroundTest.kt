package com.example.panicbutton

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.panicbutton.security.SimChangeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    @Suppress("DEPRECATION")
    private val sms = shadowOf(SmsManager.getDefault()).apply { clearLastSentTextMessageParams(); clearLastSentMultipartTextMessageParams() }
    private val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.45; longitude = 30.52; time = System.currentTimeMillis() }
        )
    }

    /** Sends the broadcast and runs the work it schedules once its delay is over. */
    private fun broadcastAndRun(action: String, workName: String) {
        app.sendBroadcast(Intent(action))
        Screen.idle()
        val workManager = WorkManager.getInstance(app)
        val id = workManager.getWorkInfosForUniqueWork(workName).get().first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        Screen.idleUntil { workManager.getWorkInfoById(id).get()!!.state.isFinished }
    }

    @Test
    fun bootBringsTheActiveAlarmBack() {
        prefs.setAlarmActive(true)
        prefs.setContactNumber("+380501112233")
        prefs.setAntiTheftPhoneNumber("+380501112233")
        broadcastAndRun(Intent.ACTION_BOOT_COMPLETED, "boot_alarm_check")
        val log = prefs.getSecurityLog()
        assertTrue(log, log.contains("reason=boot_completed\nrecipients=+380501112233\nresults=+380501112233=no_sent_report\nfollowup_results=not_requested"))
        assertTrue(log, log.contains("restarted=true"))
        assertTrue(sms.lastSentMultipartTextMessageParams.parts.joinToString("").endsWith("Місцезнаходження: https://maps.google.com/?q=50.45,30.52"))
        assertEquals(PanicService.ACTION_START_RECOVERY, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun bootWithInactiveAlarmDoesNothing() {
        prefs.setContactNumber("+380501112233")
        broadcastAndRun(Intent.ACTION_BOOT_COMPLETED, "boot_alarm_check")
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun sim(id: Int) = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(0).buildSubscriptionInfo()

    @Test
    fun changedSimSetTextsTheFilledTemplate() {
        subscriptions.setActiveSubscriptionInfos(sim(1))
        prefs.setAntiTheftEnabled(true)
        prefs.setAntiTheftPhoneNumber("+380671234567")
        prefs.setAntiTheftMessageTemplate("{reason} {lat} {lon} {map}")
        SimChangeManager(app).rememberCurrentSimState()
        broadcastAndRun("android.intent.action.SIM_STATE_CHANGED", "sim_change_check")
        assertNull(sms.lastSentTextMessageParams)

        subscriptions.setActiveSubscriptionInfos(sim(2))
        broadcastAndRun("android.intent.action.SIM_STATE_CHANGED", "sim_change_check")
        assertEquals("+380671234567", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("sim_state_changed 50.45 30.52 https://maps.google.com/?q=50.45,30.52", sms.lastSentTextMessageParams.text)
        assertTrue(prefs.getSecurityLog().contains("from=0:1\nto=0:2"))
        assertEquals("0:2", prefs.getSimReference())
    }

    @Test
    fun ruleOffSendsNothingAndNoSimIsAChange() {
        subscriptions.setActiveSubscriptionInfos(sim(1))
        prefs.setAntiTheftPhoneNumber("+380671234567")
        prefs.setAntiTheftMessageTemplate("{map}")
        SimChangeManager(app).rememberCurrentSimState()
        subscriptions.setActiveSubscriptionInfos()
        broadcastAndRun(Intent.ACTION_BOOT_COMPLETED, "sim_change_check")
        assertNull(sms.lastSentTextMessageParams)

        prefs.setAntiTheftEnabled(true)
        broadcastAndRun(Intent.ACTION_BOOT_COMPLETED, "sim_change_check")
        assertTrue(prefs.getSecurityLog().contains("reason=boot_completed\nfrom=0:1\nto=no_sim"))
    }
}
