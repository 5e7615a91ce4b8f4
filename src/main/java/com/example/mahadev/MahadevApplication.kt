package com.example.mahadev

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager initialize on first use, with no start-up provider. */
class MahadevApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
