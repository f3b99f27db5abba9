package com.example.panicbutton

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.abs
import kotlin.math.sqrt

/** What a short test recording from one microphone source gave. */
data class SourceProbeResult(
    val label: String,
    val source: Int,
    val nonZeroBytes: Int,
    val maxAmplitude: Int,
    val rms: Double
)

private val candidateSources = listOf(
    "MIC" to MediaRecorder.AudioSource.MIC,
    "CAMCORDER" to MediaRecorder.AudioSource.CAMCORDER,
    "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
    "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    "UNPROCESSED" to MediaRecorder.AudioSource.UNPROCESSED
)

/** Records a moment from each source and takes the best; null when none of them records. */
internal fun pickBestMicSource(): SourceProbeResult? =
    candidateSources.mapNotNull { (label, source) -> probeSource(label, source) }
        .maxWithOrNull(ThenByRms(ThenByMaxAmplitude(ByNonZeroBytes())))

@SuppressLint("MissingPermission")
private fun probeSource(label: String, source: Int): SourceProbeResult? {
    val sampleRate = 16_000
    val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val record = try {
        AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, 8_192))
    } catch (_: Exception) {
        return null
    }
    return try {
        if (record.state != AudioRecord.STATE_INITIALIZED) return null
        record.startRecording()
        val samples = ShortArray(sampleRate / 4)
        val read = record.read(samples, 0, samples.size)
        if (read <= 0) return null
        val taken = samples.take(read)
        SourceProbeResult(
            label = label,
            source = source,
            nonZeroBytes = taken.sumOf { sample -> (0..1).count { (sample.toInt() shr (8 * it)) and 0xff != 0 } },
            maxAmplitude = taken.maxOf { abs(it.toInt()) },
            rms = sqrt(taken.sumOf { it.toDouble() * it } / read)
        )
    } catch (_: Exception) {
        null
    } finally {
        runCatching { record.stop() }
        record.release()
    }
}
