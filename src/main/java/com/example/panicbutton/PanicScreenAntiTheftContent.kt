/*
 * Builds the Compose UI for the SIM anti-theft section of the panic screen from MutableState
 * objects that the caller owns and passes in, so the caller and this view see the same values.
 * Each field, switch and button hands some of those states, plus the coroutine scope, prefs, SIM
 * manager and context, to a separate action object built during composition, so saving, starting
 * monitoring and loading the log all happen outside this class. Composition reads
 * antiTheftNeedsExplicitSave and antiTheftSimRemembered, so when an action writes either flag, the
 * status card and the choice of save button redraw. Callers render the section by calling an
 * instance like a function from inside a composable.
 */
package com.example.panicbutton

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.panicbutton.security.SimChangeManager
import kotlinx.coroutines.CoroutineScope

// Anti-theft (SIM change) section of the panic screen.
class PanicScreenAntiTheftContent(
    private val antiTheftPhone: MutableState<String>,
    private val antiTheftMessage: MutableState<String>,
    private val antiTheftEnabled: MutableState<Boolean>,
    private val context: Context,
    private val antiTheftNeedsExplicitSave: MutableState<Boolean>,
    private val antiTheftSimRemembered: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefs: AppPrefs,
    private val manager: SimChangeManager,
    private val antiTheftLog: MutableState<String>,
    private val hideApp: () -> Unit,
    private val showAntiTheftLogDialog: MutableState<Boolean>
) {
    /**
     * Declared as an operator so an instance can be called as content() from a composable parent,
     * and it must only be called from a composable context.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                    Text("Режим протиугону SIM", style = MaterialTheme.typography.titleMedium)

                    Spacer(Modifier.height(12.dp))
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text("Новий A-стиль: ввімкніть режим, перевірте наближені регіони на карті та оновлюйте моніторинг руками. Google Maps тут не потрібен." , modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(12.dp))
                    Spacer(Modifier.height(12.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // weight(1f) lets the label take all width the switch does not need, so a
                        // long label wraps instead of pushing the switch off the right edge.
                        Text("Увімкнути режим протиугону", modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(12.dp))
                        // The switch is controlled: it shows antiTheftEnabled.value, so it moves
                        // only when that state is written. remember keyed on the state object
                        // keeps one handler across recompositions and builds a new one only if a
                        // different state object is passed in.
                        Switch(checked = antiTheftEnabled.value, onCheckedChange = remember(antiTheftEnabled) { AntiTheftEnabledChangeHandler(antiTheftEnabled) })
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Якщо склад активних SIM зміниться, додаток через 20 секунд спробує перевірити зміну у фоні та надіслати SMS з координатами. Надійність залежить від дозволів, автозапуску та прошивки телефону.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Налаштування телефону для стабільності", style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(6.dp))
                            Text("Дозволте спеціальні дозволи, точне SMS, сповіщення, безперервну роботу, відключення обмежень батареї й дозвіл на автозапуск. Після першого запуску сценарію додаток запам’ятає поточний SIM і перехід зі стану «без SIM» також вважатиметься зміною.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The action gets only the context, so it cannot read or change any of the
                    // anti-theft states.
                    OutlinedButton(onClick = AdvancedAppDetailsAction(context), modifier = Modifier.fillMaxWidth()) { Text("Відкрити налаштування цього додатка") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = AdvancedAppDetailsAction(context), modifier = Modifier.fillMaxWidth()) { Text("Відкрити сторінку додатка") }

                    Spacer(Modifier.height(12.dp))
                    // Controlled field: typed text shows only after the change handler writes
                    // antiTheftPhone, and remember keyed on that state keeps a single handler
                    // instance. The message field below follows the same pattern.
                    OutlinedTextField(value = antiTheftPhone.value, onValueChange = remember(antiTheftPhone) { AntiTheftPhoneChange(antiTheftPhone) }, modifier = Modifier.fillMaxWidth(), label = { Text("Номер для SMS") })
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(value = antiTheftMessage.value, onValueChange = remember(antiTheftMessage) { AntiTheftMessageChange(antiTheftMessage) }, modifier = Modifier.fillMaxWidth(), label = { Text("Текст SMS") }, minLines = 3)
                    Spacer(Modifier.height(6.dp))
                    Text("Рекомендується використовувати {map} для посилання на карту. Також доступні {time}, {reason}, {lat}, {lon}.", style = MaterialTheme.typography.bodySmall)

                    Spacer(Modifier.height(12.dp))
                    // Three cases pick the card text. If needsExplicitSave is true, the card uses
                    // the error colour and says the mode is not active. If it is false and
                    // simRemembered is true, it says the current SIMs are stored as the reference.
                    // If both are false, it says the reference will be taken on the start button.
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = if (antiTheftNeedsExplicitSave.value) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer) {
                        Column(Modifier.padding(12.dp)) {
                            Text(if (antiTheftNeedsExplicitSave.value) "Режим ще не активовано" else "Зараз активний стан SIM", style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(6.dp))
                            Text(if (antiTheftNeedsExplicitSave.value) "Після будь-яких змін натисніть «Увімкнути режим протиугону». Збереження додаток правило не активує." else if (antiTheftSimRemembered.value) "Поточні активні SIM збережені як еталон. Якщо при перевірці або перезапуску телефона SIM здали — сценарій спрацює та надішле SMS." else "Поточний стан SIM буде взятий за еталон опісля натискання «Увімкнути режим протиугону».", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Of all the actions here, only this one receives both antiTheftSimRemembered
                    // and antiTheftNeedsExplicitSave, so it is the only one that can update both
                    // flags that drive the status card above.
                    Button(onClick = AntiTheftStartClick(scope, prefs, manager, context, antiTheftEnabled, antiTheftPhone, antiTheftMessage, antiTheftLog, antiTheftSimRemembered, antiTheftNeedsExplicitSave), modifier = Modifier.fillMaxWidth()) { Text("Увімкнути режим і перевірити зміну") }
                    Spacer(Modifier.height(8.dp))
                    // Shown only while needsExplicitSave is true, together with the error-coloured
                    // save button below, so the warning and the button appear and disappear
                    // together.
                    if (antiTheftNeedsExplicitSave.value) {
                        Text("Ще один обов’язковий крок: натисніть кнопку збереження нижче, щоб остаточно застосувати налаштування протиугону.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                    }
                    // This action gets the SIM manager but neither status flag, so any change it
                    // causes to the status card must come through other code that writes those
                    // states.
                    OutlinedButton(onClick = AntiTheftSaveClick(scope, prefs, manager, context, antiTheftEnabled, antiTheftPhone, antiTheftMessage, antiTheftLog), modifier = Modifier.fillMaxWidth()) { Text("Зберегти створення спрацює, але правило не вмикатиме") }
                    Spacer(Modifier.height(8.dp))
                    // Both branches use the same AntiTheftSaveAction with the same arguments. Only
                    // the button style and label depend on needsExplicitSave, so the button
                    // appears filled and error-coloured while a save is still required and
                    // outlined once it is not.
                    if (antiTheftNeedsExplicitSave.value) {
                        Button(onClick = AntiTheftSaveAction(scope, prefs, context, antiTheftEnabled, antiTheftPhone, antiTheftMessage, antiTheftLog, antiTheftNeedsExplicitSave), modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)) { Text("ЗБЕРЕГТИ НАЛАШТУВАННЯ ПРОТИУГОНУ") }
                    } else {
                        OutlinedButton(onClick = AntiTheftSaveAction(scope, prefs, context, antiTheftEnabled, antiTheftPhone, antiTheftMessage, antiTheftLog, antiTheftNeedsExplicitSave), modifier = Modifier.fillMaxWidth()) { Text("Перемкнути правило ще раз") }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Wraps the caller's hideApp callback, so what hiding actually does is decided
                    // by whoever built this section.
                    Button(onClick = ToastAndHideAppAction(context, hideApp), modifier = Modifier.fillMaxWidth()) { Text("Сховати цей режим") }
                    Spacer(Modifier.height(8.dp))
                    // The action gets the log state and the dialog flag but draws nothing itself.
                    // The caller must observe showAntiTheftLogDialog and render the dialog from
                    // antiTheftLog.
                    OutlinedButton(onClick = ShowAntiTheftLogAction(scope, prefs, antiTheftLog, showAntiTheftLogDialog), modifier = Modifier.fillMaxWidth()) { Text("Переглянути лог режиму") }
                    Text("Якщо щось не працює: дані для розробника", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
    }
}
