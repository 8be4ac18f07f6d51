package com.britevia.app.cloud

import android.app.Application

/**
 * Cloud is set up once at process start, before any activity or worker uses it.
 */
class RideApplication : Application() { override fun onCreate() { super.onCreate(); Cloud.initialize(this) } }
