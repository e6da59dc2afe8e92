/*
 * Lazily creates and keeps one shared Volley request queue. The first getInstance call builds it
 * from the context passed in, and later calls return that same object whatever context they pass.
 */
package net.priredex.www.priredex

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleyS private constructor(context: Context) {
    val requestQueue: RequestQueue

    companion object {
        private var mVolleyS: VolleyS? = null
        @JvmStatic
        fun getInstance(context: Context): VolleyS? {
            if (mVolleyS == null) {
                mVolleyS = VolleyS(context)
            }
            return mVolleyS
        }
    }

    init {
        requestQueue = Volley.newRequestQueue(context)
    }
}
