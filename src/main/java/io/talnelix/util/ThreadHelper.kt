package io.talnelix.util

import android.os.Handler
import android.os.Looper

/**
 * Hands work from worker threads to the main (UI) thread
 *
 */

object ThreadHelper {

    fun runOnUIThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

}
