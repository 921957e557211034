/*
 * Tracks whether the device is online in onlineState, which is seeded from the active network at
 * creation and updated by a default-network callback.
 */
package com.dorviria.classeh.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow

// Whether the device is online, kept current by a default-network callback while registered.
class ConnectivityMonitor(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    val onlineState = MutableStateFlow(isConnected())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A newly available default network means online.
            onlineState.value = true
        }

        override fun onLost(network: Network) {
            // On a loss the active network is checked again instead of going straight to false,
            // since another network may still be connected.
            onlineState.value = isConnected()
        }
    }

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = manager.activeNetworkInfo?.isConnected == true

    /**
     * Must be paired with unregister; onlineState changes only between the two calls.
     */
    fun register() = manager.registerDefaultNetworkCallback(callback)

    fun unregister() = manager.unregisterNetworkCallback(callback)
}
