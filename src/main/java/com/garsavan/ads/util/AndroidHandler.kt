package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper

object AndroidHandler {
    /**
     * A handler on the calling thread's Looper, or on the main Looper where the thread has none.
     */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
