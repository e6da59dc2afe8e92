/*
 * Keeps one Volley request queue per process: getInstance creates the instance with the first
 * Context it is given, and every later call returns that same instance and ignores its argument.
 */
package net.priredex.www.priredex.core

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleyS private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context)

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
}
