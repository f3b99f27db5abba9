package com.example.panicbutton

import android.Manifest
import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screen.idle() }
    private val prefs = AppPrefs(app)

    @Test
    fun opensWithEverySection() {
        val texts = Screen.texts()
        listOf("Статус: Запис не йде", "Почати тривогу", "Швидке налаштування", "Перевірити оновлення", "Режим протиугону SIM", "Переглянути лог режиму")
            .forEach { assertTrue(it, texts.contains(it)) }
        Screen.click("Переглянути лог режиму")
        assertTrue(Screen.texts().contains("Лог режиму протиугону"))
    }

    @Test
    fun phaseStepOpensItsSettingsScreen() {
        Screen.click("Відкрити додаткове налаштування (фаза 1–4)")
        Screen.click("Крок 3: Без обмежень батареї")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.example.panicbutton", intent.dataString)
    }

    @Test
    fun permissionButtonAsksOnlyForMissingOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        Screen.click("Інструкція щодо SMS-дозволу")
        Screen.click("Надати дозволи")
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), asked)

        shadowOf(app).grantPermissions(*asked.toTypedArray())
        Screen.click("Інструкція щодо SMS-дозволу")
        Screen.click("Надати дозволи")
        assertEquals(app.getString(R.string.permissions_all_granted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typedAlarmSettingsAreKept() {
        Screen.type("Номер контакту для SMS", "+380501112233")
        Screen.type("Текст SMS ({map} — посилання на карту)", "Допоможіть: {map}")
        Screen.type("Тривалість фрагмента запису, хв", "1x5")
        Screen.click("Зберегти налаштування")
        val settings = runBlocking { prefs.settingsFlow.first() }
        assertEquals("+380501112233", settings.contactNumber)
        assertEquals("Допоможіть: {map}", settings.messageTemplate)
        assertEquals("15", settings.chunkMinutes)
    }

    @Test
    fun antiTheftEnableAndExplicitSave() {
        Screen.type("Номер для SMS", "+380671234567")
        Screen.type("Текст SMS", "SIM змінено: {map}")
        Screen.click("Увімкнути режим і перевірити зміну")
        assertTrue(Screen.texts().contains("Режим ще не активовано"))
        assertFalse(prefs.isAntiTheftEnabled())
        Screen.click("ЗБЕРЕГТИ НАЛАШТУВАННЯ ПРОТИУГОНУ")
        assertTrue(prefs.isAntiTheftEnabled())
        assertEquals("+380671234567", prefs.getAntiTheftPhoneNumber())
        assertEquals("SIM змінено: {map}", prefs.getAntiTheftMessageTemplate())
        assertEquals("no_sim", prefs.getSimReference())
        assertTrue(Screen.texts().contains("Зараз активний стан SIM"))
    }

    private fun checkUpdates(json: String?): List<String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/version.json") { exchange ->
            val body = json!!.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        if (json == null) server.stop(0)
        try {
            Screen.type("Адреса файлу версії", "http://127.0.0.1:${server.address.port}/version.json")
            Screen.click("Перевірити оновлення")
            Screen.idleUntil { Screen.texts().none { it == "Перевірка оновлень..." } }
            return Screen.texts()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun updateCheckOffersNewerVersion() {
        val texts = checkUpdates("""{"versionCode": 7, "versionName": "2.0", "apkUrl": "http://127.0.0.1/pb-2.0.apk", "changelog": "Нове: журнал"}""")
        assertTrue(texts.contains("Доступна версія 2.0"))
        assertTrue(texts.contains("Нове: журнал"))
        Screen.click("Завантажити")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/pb-2.0.apk", opened.dataString)
    }

    @Test
    fun updateCheckSameVersionOrServerDown() {
        val same = checkUpdates("""{"versionCode": 1, "versionName": "1.0", "apkUrl": "http://127.0.0.1/pb.apk", "changelog": ""}""")
        assertTrue(same.contains("Встановлено останню версію"))
        assertFalse(same.contains("Завантажити"))
        assertTrue(checkUpdates("not json").contains("Некоректна відповідь сервера оновлень"))
        assertTrue(checkUpdates(null).contains("Сервер оновлень недоступний"))
    }
}
