/*
 * Runs a callback on the main thread after the given number of milliseconds, by posting it to a
 * Handler bound to the main Looper.
 */
package net.priredex.www.priredex.core

import android.os.Handler
import android.os.Looper

object Utils {

    @JvmStatic
    fun delay(msecs: Int, delayCallback: DelayCallback) {
        Handler(Looper.getMainLooper()).postDelayed(
            { delayCallback.afterDelay() }, msecs.toLong())
    }

    interface DelayCallback {
        fun afterDelay()
    }
}
