package com.britevia.app.cloud

import android.app.Application
import androidx.work.Configuration

/**
 * Cloud is set up once at process start, before any activity or worker uses it.
 * WorkManager initializes on demand from workManagerConfiguration (the manifest has no startup provider).
 */
class RideApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration = Configuration.Builder().build()
    override fun onCreate() { super.onCreate(); Cloud.initialize(this) }
}
