/*
 * Wraps System.currentTimeMillis, returning wall-clock time as milliseconds since the Unix epoch.
 */
package com.garsavan.ads.service

class TimeProvider {

    fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }
}
