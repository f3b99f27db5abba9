package com.example.panicbutton

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand. */
class PanicApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
