/*
 * Runs a callback once on the main thread after a delay in milliseconds, using a main-looper
 * Handler.
 */
package net.priredex.www.priredex

import android.os.Handler
import android.os.Looper

object Utils {
    @JvmStatic
    fun delay(msecs: Int, delayCallback: DelayCallback) {
        Handler(Looper.getMainLooper()).postDelayed({ delayCallback.afterDelay() }, msecs.toLong())
    }

    interface DelayCallback {
        fun afterDelay()
    }
}
