/*
 * Reads the ConnectivityManager's active network and its capabilities, returning false as soon as
 * either is missing, and otherwise whether the Internet capability is present.
 */
package net.priredex.www.priredex.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells whether the device has an active network that offers Internet access.
 */
object DetectConnection {
    /**
     * Exposed as a static method so Java callers need no INSTANCE.
     */
    @JvmStatic
    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
