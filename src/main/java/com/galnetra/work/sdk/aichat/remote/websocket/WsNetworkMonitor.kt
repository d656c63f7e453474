/*
 * Registers one default-network callback with the system ConnectivityManager when the first
 * listener is added, and forwards its network-available and validated events to weakly held
 * listeners. Because listeners are held through WeakReference, they are notified only while the
 * caller keeps them alive, and collected entries are pruned during notification and removal.
 * isNetworkUsable is a separate synchronous query of the active network's capabilities.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.alibaba.android.sourcingbase.SourcingBase
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import unnamed.DplLogger

internal object WsNetworkMonitor {
    private const val TAG = "AccioWork-WsNetMonitor"

    private val lock = Any()
    /**
     * WeakReference uses identity equality, so adding the same listener twice stores two entries
     * and it is notified twice; the copy-on-write set lets notification iterate while other
     * threads add or remove.
     */
    private val listeners = CopyOnWriteArraySet<WeakReference<Listener>>()
    /**
     * Volatile so the unlocked fast-path read in registerNetworkCallback sees a registration made
     * under the lock on another thread.
     */
    @Volatile private var callbackRegistered = false

    private class NetworkCallback(
        private val monitor: WsNetworkMonitor,
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            monitor.notifyListeners("available")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // Capability changes without VALIDATED are ignored; a network that later becomes
            // validated may therefore notify listeners a second time after onAvailable.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                monitor.notifyListeners("validated")
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(WeakReference(listener))
        // Called on every add; after a successful registration it returns at once, and after a
        // failed one it tries again.
        registerNetworkCallback()
    }

    fun removeListener(listener: Listener) {
        // Also drops references whose listener has been collected.
        val removed = listeners.filter {
            val current = it.get()
            // Matches by identity, and also removes references whose listener has been collected.
            current == null || current === listener
        }
        listeners.removeAll(removed.toSet())
    }

    fun isNetworkUsable(): Boolean {
        val connectivityManager =
            runCatching {
                val context = SourcingBase.getInstance().applicationContext
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            }.getOrNull() ?: return true
        val capabilities =
            runCatching {
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            }.getOrNull() ?: return false
        // Requires both INTERNET and VALIDATED, so a connected but unvalidated network counts as
        // unusable.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun registerNetworkCallback() {
        if (callbackRegistered) return

        synchronized(lock) {
            // Second check under the lock stops two threads that both passed the fast path from
            // registering two callbacks.
            if (callbackRegistered) return

            val connectivityManager =
                runCatching {
                    val context = SourcingBase.getInstance().applicationContext
                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                }.getOrNull()

            if (connectivityManager == null) {
                DplLogger.logError(TAG, "[RC_FLOW][WsNetMonitor] register_skip_no_connectivity_manager")
                // Leaves callbackRegistered false so a later addListener tries again.
                return
            }

            val registered =
                runCatching {
                    connectivityManager.registerDefaultNetworkCallback(NetworkCallback(this))
                    true
                }.getOrDefault(false)
            // A thrown registration error leaves this false, again allowing a retry on the next
            // add.
            callbackRegistered = registered
            if (!registered) {
                DplLogger.logError(TAG, "[RC_FLOW][WsNetMonitor] register_default_network_callback failed")
            }
        }
    }

    private fun notifyListeners(source: String) {
        if (listeners.isEmpty()) return

        val dead = mutableListOf<WeakReference<Listener>>()
        var delivered = 0
        listeners.forEach { ref ->
            val listener = ref.get()
            if (listener == null) {
                dead += ref
                return@forEach
            }
            delivered++
            runCatching {
                listener.onNetworkAvailable()
            }.onFailure {
                DplLogger.logError(TAG, "[RC_FLOW][WsNetMonitor] listener_failed\n${it.stackTraceToString()}")
            }
        }
        if (dead.isNotEmpty()) {
            listeners.removeAll(dead.toSet())
        }
        DplLogger.logVerbose(
            TAG,
            "[RC_FLOW][WsNetMonitor] network_available source=$source " +
                "delivered=$delivered reclaimed=${dead.size}",
        )
    }

    /**
     * Since only a weak reference is kept, a lambda passed without the caller holding it can be
     * collected before any event arrives.
     */
    fun interface Listener {
        fun onNetworkAvailable()
    }
}
