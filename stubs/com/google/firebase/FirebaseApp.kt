// Stand-in for Firebase's core (FirebaseApp, FirebaseOptions, Timestamp): the firebase-common artifact
// does not resolve here, so this build carries its own copy of the members the app uses.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        @JvmStatic fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(default)

        @JvmStatic @Synchronized fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(default == null) { "The default FirebaseApp already exists." }
            return FirebaseApp(options).also { default = it }
        }

        @JvmStatic fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("No default FirebaseApp: call FirebaseApp.initializeApp(context, options) first.")
    }
}

class FirebaseOptions(val projectId: String?, val apiKey: String, val applicationId: String) {
    class Builder {
        private var projectId: String? = null
        private var apiKey = ""
        private var applicationId = ""
        fun setProjectId(value: String) = apply { projectId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        /**
         * This build() accepts an empty application ID, which Firebase's own options reject with
         * an IllegalStateException.
         */
        fun build() = FirebaseOptions(projectId, apiKey, applicationId)
    }
}

data class Timestamp(val seconds: Long, val nanoseconds: Int)
