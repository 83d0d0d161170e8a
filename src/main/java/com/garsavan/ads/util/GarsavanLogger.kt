/*
 * Thin wrappers over android.util.Log at the info, warn and error levels; each one passes the tag,
 * message and optional throwable straight through.
 */
package com.garsavan.ads.util

import android.util.Log

object GarsavanLogger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun warn(tag: String, msg: String, throwable: Throwable) {
        Log.w(tag, msg, throwable)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
