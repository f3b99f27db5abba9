package com.example.panicbutton

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.telephony.SmsManager
import com.example.panicbutton.stubs.LocalDocumentsProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val registered = LocalDocumentsProvider.register()
    private val treeUri = registered.first
    private val folder = registered.second
    @Suppress("DEPRECATION")
    private val sms = shadowOf(SmsManager.getDefault()).apply { clearLastSentTextMessageParams(); clearLastSentMultipartTextMessageParams() }

    private fun settle(contact: String = "+380501112233") {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        prefs.setContactNumber(contact)
        prefs.setMessageTemplate("Допоможіть! {map}")
        prefs.setChunkMinutes("1")
        prefs.setDriveTreeUri(treeUri)
    }

    private fun givePosition() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.45; longitude = 30.52; time = System.currentTimeMillis() }
    )

    @Test
    fun alarmTextsRecordsIntoFolderAndStops() {
        settle()
        givePosition()
        val controller = Robolectric.buildService(PanicService::class.java, Intent(app, PanicService::class.java)).create().startCommand(0, 1)
        Screen.idleUntil { sms.lastSentTextMessageParams != null }
        assertEquals("+380501112233", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Допоможіть! https://maps.google.com/?q=50.45,30.52", sms.lastSentTextMessageParams.text)
        assertTrue(runBlocking { prefs.settingsFlow.first() }.isAlarmActive)

        val folderLog = { folder.listFiles().orEmpty().firstOrNull { it.name.startsWith("location_") }?.readText().orEmpty() }
        Screen.idleUntil { folder.list().orEmpty().any { it.startsWith("chunk_") } && folderLog().contains("50.45,30.52 https://maps.google.com/?q=50.45,30.52") }
        val status = runBlocking { prefs.settingsFlow.first() }.serviceStatus
        assertTrue(status, status.startsWith("Йде запис: MIC"))

        controller.withIntent(Intent(app, PanicService::class.java).setAction(PanicService.ACTION_STOP)).startCommand(0, 2)
        Screen.idleUntil { !runBlocking { prefs.settingsFlow.first() }.isAlarmActive }
        // The chunk that was being recorded at the stop is put into the folder too.
        Screen.idleUntil { folder.list().orEmpty().filter { it.startsWith("chunk_") }.toSet() == app.filesDir.resolve("chunks").list()!!.toSet() }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun withoutPositionTheFollowupSmsComesOnceItIsKnown() {
        settle()
        Robolectric.buildService(PanicService::class.java, Intent(app, PanicService::class.java)).create().startCommand(0, 1)
        Screen.idleUntil { sms.lastSentTextMessageParams != null }
        assertTrue(sms.lastSentTextMessageParams.text.contains("координати ще визначаються"))
        givePosition()
        Screen.idleUntil { sms.lastSentMultipartTextMessageParams != null }
        assertEquals("Координати визначено. Моє місцезнаходження: https://maps.google.com/?q=50.45,30.52", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        sms.clearLastSentMultipartTextMessageParams()
        Screen.idle(180)
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun recoveryModeSendsOnlyItsOwnFollowup() {
        settle()
        Robolectric.buildService(PanicService::class.java, Intent(app, PanicService::class.java).setAction(PanicService.ACTION_START_RECOVERY)).create().startCommand(0, 1)
        Screen.idle(30)
        assertNull(sms.lastSentTextMessageParams)
        givePosition()
        Screen.idleUntil { sms.lastSentMultipartTextMessageParams != null }
        assertTrue(sms.lastSentMultipartTextMessageParams.parts.joinToString("").startsWith("Тривога відновлена після увімкнення телефону"))
    }

    @Test
    fun withoutMicrophoneOnlySmsAndPositionRun() {
        settle()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildService(PanicService::class.java, Intent(app, PanicService::class.java)).create().startCommand(0, 1)
        Screen.idleUntil { runBlocking { prefs.settingsFlow.first() }.serviceStatus.startsWith("SMS і координати активні") }
        assertFalse(folder.list().orEmpty().any { it.startsWith("chunk_") })
    }

    @Test
    fun probeRankingPrefersMoreSignal() {
        val ranking = ThenByRms(ThenByMaxAmplitude(ByNonZeroBytes()))
        val silent = SourceProbeResult("MIC", 1, 0, 0, 0.0)
        val loud = SourceProbeResult("CAMCORDER", 5, 800, 900, 40.0)
        val sameBytesLouder = SourceProbeResult("UNPROCESSED", 9, 800, 1200, 10.0)
        val sameBytesAndPeak = SourceProbeResult("VOICE_RECOGNITION", 6, 800, 1200, 20.0)
        assertEquals(sameBytesAndPeak, listOf(silent, loud, sameBytesLouder, sameBytesAndPeak).maxWithOrNull(ranking))
    }
}
