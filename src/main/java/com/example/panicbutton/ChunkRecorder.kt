/*
 * Records the microphone in fixed-length chunks while the service runs, uploading each chunk when
 * its time is up and showing progress in the stored service status.
 */
package com.example.panicbutton

import kotlinx.coroutines.delay

internal suspend fun PanicService.runChunkRecorder(
    prefs: AppPrefs,
    chunkMillis: Long
) {
    if (!ensureMicrophoneForegroundReady()) {
        prefs.setServiceStatus("SMS і координати активні, аудіозапис недоступний у фоновому режимі")
        return
    }

    while (isRunning) {
        val file = createChunkFile()
        currentFile = file

        val started = startRecordingToFile(file)
        // A failed start stops the whole service instead of trying again with the next chunk.
        if (!started) {
            prefs.setServiceStatus("Помилка запису")
            stopSelfSafely()
            return
        }

        prefs.setServiceStatus("Йде запис: $currentMicSourceLabel")
        delay(chunkMillis)

        stopAndUploadCurrentChunk()
    }
}
