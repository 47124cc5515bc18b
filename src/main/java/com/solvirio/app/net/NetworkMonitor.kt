package com.solvirio.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** Watches Android's default network and opens sockets on it. */
class NetworkMonitor(context: Context) {

    fun interface Listener {
        /** [to] is null when the network is lost; a new network with the same name still counts. */
        fun onDefaultNetworkChanged(from: String?, to: String?)
    }

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val listeners = CopyOnWriteArrayList<Listener>()

    @Volatile private var current: Network? = cm.activeNetwork

    /** "Wi-Fi", "mobile data", "Ethernet", "VPN", or "offline". */
    @Volatile var name: String = nameOf(current, current?.let { cm.getNetworkCapabilities(it) })
        private set

    val available: Boolean get() = current != null

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network, cm.getNetworkCapabilities(network))
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update(network, caps)
            override fun onLost(network: Network) {
                val from: String
                synchronized(this@NetworkMonitor) {
                    // A lost network that is no longer the default changes nothing.
                    if (network != current) return
                    from = name
                    current = null
                    name = nameOf(null, null)
                }
                listeners.forEach { it.onDefaultNetworkChanged(from, null) }
            }
        })
    }

    private fun update(network: Network, caps: NetworkCapabilities?) {
        val from: String?
        val to: String
        synchronized(this) {
            from = if (current == null) null else name
            to = nameOf(network, caps)
            // Capability updates of the same network (signal strength and so on) are not changes.
            if (network == current && to == name) return
            current = network
            name = to
        }
        listeners.forEach { it.onDefaultNetworkChanged(from, to) }
    }

    /** A socket connected through the current default network within [timeoutMs]. */
    fun openSocket(host: String, port: Int, timeoutMs: Int): Socket {
        val socket = Socket()
        // Bound before connecting, so the link stays on this network even if the default moves on.
        current?.bindSocket(socket)
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        return socket
    }

    fun addListener(l: Listener) { listeners.addIfAbsent(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    private fun nameOf(network: Network?, caps: NetworkCapabilities?): String = when {
        network == null -> "offline"
        caps == null -> "network"
        // A VPN also carries the transport under it, so it is checked first.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "network"
    }
}
