package com.example.panicbutton

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.SmsManager
import android.telephony.SmsMessage
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends a text (in parts when long) and waits a bounded time for the radio's sent report.
 */
class SmsSender(private val context: Context) {
    class Result(val details: String)

    suspend fun sendAndAwait(destination: String, text: String): Result = withContext(Dispatchers.Main) {
        val action = "${context.packageName}.SMS_SENT.${requestCounter.incrementAndGet()}"
        val reports = Channel<Int>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reports.trySend(resultCode)
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            @Suppress("DEPRECATION")
            val smsManager = SmsManager.getDefault()
            // One part holds 153 GSM-7 or 67 UCS-2 characters when a text is sent in parts.
            val length = SmsMessage.calculateLength(text, false)
            val partSize = if (length[3] == SmsMessage.ENCODING_16BIT) 67 else 153
            val parts = if (length[0] <= 1) arrayListOf(text) else text.chunked(partSize).toCollection(ArrayList())
            val sentIntents = parts.indices.mapTo(ArrayList()) { index ->
                PendingIntent.getBroadcast(
                    context, index, Intent(action).setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                )
            }
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(destination, null, parts, sentIntents, null)
            } else {
                smsManager.sendTextMessage(destination, null, text, sentIntents[0], null)
            }
            val codes = withTimeoutOrNull(SENT_REPORT_TIMEOUT_MS) { List(parts.size) { reports.receive() } }
            when {
                codes == null -> Result("no_sent_report")
                codes.all { it == Activity.RESULT_OK } -> Result("sent")
                else -> Result("error_${codes.first { it != Activity.RESULT_OK }}")
            }
        } catch (e: Exception) {
            Result("exception_${e.javaClass.simpleName}")
        } finally {
            context.unregisterReceiver(receiver)
        }
    }

    private companion object {
        const val SENT_REPORT_TIMEOUT_MS = 30_000L
        val requestCounter = AtomicInteger()
    }
}
