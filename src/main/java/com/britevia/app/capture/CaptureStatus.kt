package com.britevia.app.capture

/** What the reader service tells the main screen; written by the service, read on the UI thread. */
object CaptureStatus {
    @Volatile var connected = false
    /** SystemClock.elapsedRealtime() of the service's last beat. */
    @Volatile var heartbeat = 0L
    @Volatile var message = ""
    @Volatile var lastOffer = ""
    @Volatile var lastUber = ""
    @Volatile var visual = ""
}
