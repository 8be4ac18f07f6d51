/*
 * Reports whether an observed offer identity differs from the last one kept, forgetting it after a
 * long enough absence.
 */
package com.britevia.app.core

class OfferSession {
    private var key: String? = null
    private var missingSince: Long? = null
    /**
     * Restarts the absence timer, so time missing before the pause does not count.
     */
    fun pause() { missingSince = null }

    fun observe(identity: String?, now: Long): Boolean {
        // Example: missing since 1000, the same identity at 2500 clears the key and returns true;
        // at 2400 it returns false.
        if (missingSince != null && now - missingSince!! >= 1500) key = null
        if (identity == null) {
            if (missingSince == null) missingSince = now
            return false
        }
        missingSince = null
        if (key == identity) return false
        key = identity
        return true
    }
}
