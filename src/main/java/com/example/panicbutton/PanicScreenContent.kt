/*
 * Builds a quick-setup panel with a heading and a short explanation, followed by four status rows
 * for SMS, microphone plus location, notifications and battery. Each status row is coloured
 * primary when its condition holds and error when it does not. Only the SMS status is checked
 * here; the other three arrive as booleans, so the caller must recompute them. Two buttons flip
 * MutableState flags that the caller owns. While the advanced flag is true, four step buttons
 * appear, and their click handlers come from helper functions given the same context.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Stateless apart from the two MutableState flags passed in, which this function writes but does
 * not create, so their lifetime and reset rules belong to the caller.
 */
@Composable
fun PanicScreenContent(
    context: Context,
    hasAllMainPermissions: Boolean,
    notificationsGranted: Boolean,
    batteryOptimizationsDisabled: Boolean,
    showSmsPermissionHelp: MutableState<Boolean>,
    showAdvancedSetup: MutableState<Boolean>
) {
    // Fixed 14.dp padding on all sides, with children stacked from the top-left; no scrolling is
    // applied, so a tall advanced section depends on the parent for scrolling.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Швидке налаштування",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Щоб Panic Button стабільно працював на Realme, Xiaomi та інших телефонах, " +
                    "бажано окремо видати дозволи, відкрити доступ до фонової роботи та вимкнути обмеження батареї.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(12.dp))

        // --- Реальний статус дозволів (SMS / мікрофон+гео) ---
        val smsGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED

        // smsGranted is a plain permission call made during composition, and nothing here observes
        // it, so a grant made in system settings only shows after some other state change
        // recomposes this panel.
        Text(
            "SMS: ${if (smsGranted) "надано" else "не надано"}",
            color = if (smsGranted) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // A false flag reads "check permissions" rather than "not granted", because the single
        // boolean cannot say which of the permissions is missing.
        Text(
            "Мікрофон і геолокація: " +
                    if (hasAllMainPermissions) "надано" else "перевірте дозволи",
            color = if (hasAllMainPermissions) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        Text(
            "Сповіщення: " +
                    if (notificationsGranted) "надано" else "не надано",
            color = if (notificationsGranted) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // True shows "restrictions off" in primary; false asks the user to turn optimisation off,
        // in error colour.
        Text(
            "Батарея: " +
                    if (batteryOptimizationsDisabled) {
                        "обмеження вимкнено"
                    } else {
                        "потрібно вимкнути оптимізацію"
                    },
            color = if (batteryOptimizationsDisabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // Підказка для Samsung, поки обмеження батареї не вимкнено
        if (!batteryOptimizationsDisabled &&
            Build.MANUFACTURER.contains("samsung", ignoreCase = true)
        ) {
            // Reached only when both hold: battery optimisation is still on, and
            // Build.MANUFACTURER contains the checked substring in any letter case.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Якщо кнопка не відкриває потрібний екран на Samsung:",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The settings path is coloured primary so it stands out from the surrounding small
            // text.
            Text(
                "Налаштування → Програми → Panic Button → Батарея → Без обмежень",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Також перевірте: Налаштування → Батарея → Обмеження у фоновому режимі",
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Інструкція щодо надання SMS-дозволу
        Button(
            onClick = remember(showSmsPermissionHelp) {
                { showSmsPermissionHelp.value = !showSmsPermissionHelp.value }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The lambda is remembered with the state object as its key, so it is rebuilt only if
            // the caller passes a different MutableState; each click inverts the flag, and what
            // the flag shows is decided outside this function, since the value is never read here.
            Text("Інструкція щодо SMS-дозволу")
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Unlike the SMS button, this flag is also read below, so each click recomposes both this
        // label and the advanced section.
        OutlinedButton(
            onClick = remember(showAdvancedSetup) {
                { showAdvancedSetup.value = !showAdvancedSetup.value }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label mirrors the flag: true offers "hide", false offers "open".
            Text(
                if (showAdvancedSetup.value) {
                    "Сховати додаткове налаштування (фаза 1–4)"
                } else {
                    "Відкрити додаткове налаштування (фаза 1–4)"
                }
            )
        }

        // The advanced section and its four step buttons exist only while showAdvancedSetup.value
        // is true.
        if (showAdvancedSetup.value) {
            Spacer(modifier = Modifier.height(12.dp))
            // AdvancedAppDetailsAction(context) is called during composition, and its return value becomes
            // the click handler. Each recomposition while the section is open calls it again, and
            // the same holds for steps 2 to 4.
            OutlinedButton(
                onClick = AdvancedAppDetailsAction(context),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Step 1 covers the main permissions: SMS, microphone and location.
                Text("Крок 1: Основні дозволи (SMS, мікрофон, геолокація)")
            }

            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = AdvancedAutostartAction(context),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Step 2 covers background access and start on boot.
                Text("Крок 2: Фоновий доступ / запуск при вмиканні")
            }

            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = AdvancedBatteryOptimizationAction(context),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Step 3 covers removing the battery restrictions.
                Text("Крок 3: Без обмежень батареї")
            }

            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = AdvancedNotificationAction(context),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Step 4 covers extra notifications and drawing over other apps; it is the last of
                // the four, matching the "phase 1–4" text on the toggle.
                Text("Крок 4: Додаткові сповіщення / показ поверх інших програм")
            }
        }
    }
}
