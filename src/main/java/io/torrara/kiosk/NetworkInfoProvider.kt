/*
 * Builds a fixed-order list of link summaries: links() reads the active network's capabilities
 * once and passes them to each builder, so connected means the link carries the active network.
 * Addresses come from every network with the matching transport, hotspot state comes from up
 * interfaces with tethering-style names, and each Link's kind is the key systemIntent maps to a
 * settings screen.
 */
package io.torrara.kiosk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

import java.net.NetworkInterface

/**
 * Reads which network links this device has and how they are addressed.
 * Pure reads over ConnectivityManager/NetworkInterface plus a few
 * system-settings Intents — it never configures any interface itself.
 */
object NetworkInfoProvider {

    /**
     * label and detail are display text; kind is the key systemIntent matches.
     */
    data class Link(
        val kind: String,
        val label: String,
        val connected: Boolean,
        val detail: String,
        val addresses: List<String>,
        val metered: Boolean = false,
    )

    fun links(context: Context): List<Link> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        /**
         * Null when there is no active network, which makes every transport check below false.
         */
        val caps = net?.let { cm.getNetworkCapabilities(it) }
        return buildList {
            add(wifi(context, cm, caps))
            add(ethernet(cm, caps))
            add(cellular(cm, caps))
            add(hotspot(context))
            // The first four entries are always present; VPN appears only when the active network
            // uses that transport.
            vpn(caps)?.let { add(it) }
        }
    }

    private fun wifi(context: Context, cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val enabled = wm.isWifiEnabled
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // SSIDs arrive quoted; blank names and the <unknown ssid> placeholder become null, which
        // selects the location-permission message.
        @Suppress("DEPRECATION")
        val ssid = wm.connectionInfo?.ssid?.trim('"')
            ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        val detail = when {
            !enabled -> "Turned off"
            !connected -> "On, not connected"
            ssid.isNullOrBlank() -> "Connected (network name needs location permission)"
            else -> ssid
        }
        // Metered only if Wi-Fi is active and lacks the not-metered capability; null caps compare
        // unequal to false, which leaves it unmetered.
        return Link("wifi", "Wi-Fi", connected, detail, addressesFor(cm, NetworkCapabilities.TRANSPORT_WIFI),
            metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false && connected)
    }

    private fun ethernet(cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        val iface = hasInterface("eth")
        val addrs = addressesFor(cm, NetworkCapabilities.TRANSPORT_ETHERNET)
        val detail = when {
            connected -> "Connected"
            // The adapter counts as present if any network has an Ethernet address or an interface
            // name starts with eth.
            addrs.isNotEmpty() || iface -> "Adapter present, no link"
            else -> "No adapter"
        }
        return Link("ethernet", "Wired", connected, detail, addrs)
    }

    private fun cellular(cm: ConnectivityManager, caps: NetworkCapabilities?): Link {
        val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // Active mobile data is always reported as metered.
        return Link("cellular", "Mobile data", connected,
            if (connected) "Connected" else "Not in use",
            addressesFor(cm, NetworkCapabilities.TRANSPORT_CELLULAR), metered = connected)
    }

    /** Detects tethering from interfaces that are up and named like hotspot/USB-share interfaces. */
    private fun hotspot(context: Context): Link {
        // If enumeration throws, or returns null so toList fails, the list is empty and the
        // hotspot reads Off.
        val tethered = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter {
                it.isUp && (it.name.startsWith("ap") || it.name.startsWith("wlan1") ||
                    it.name.startsWith("swlan") || it.name.startsWith("rndis") ||
                    it.name.startsWith("usb"))
            }
        }.getOrDefault(emptyList())
        // Keeps only non-loopback IPv4 addresses, recognised by having no colon.
        val addrs = tethered.flatMap { iface ->
            iface.inetAddresses.toList()
                .filter { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
                .mapNotNull { it.hostAddress }
        }
        val active = tethered.isNotEmpty()
        // Up interfaces ap0 and rndis0, for example, give Sharing on ap0, rndis0.
        val detail = if (active) "Sharing on " + tethered.joinToString { it.name } else "Off"
        return Link("hotspot", "Hotspot / tethering", active, detail, addrs)
    }

    private fun vpn(caps: NetworkCapabilities?): Link? {
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) return null
        return Link("vpn", "VPN", true, "Active — local addresses may be unreachable", emptyList())
    }

    private fun addressesFor(cm: ConnectivityManager, transport: Int): List<String> =
        cm.allNetworks.flatMap { n ->
            val c = cm.getNetworkCapabilities(n) ?: return@flatMap emptyList()
            if (c.hasTransport(transport)) {
                cm.getLinkProperties(n)?.linkAddresses.orEmpty()
            } else emptyList()
        }.map { it.toString() }
            .filter { !it.startsWith("fe80") } // skip IPv6 link-local addresses

    /**
     * Any enumeration failure counts as no matching interface.
     */
    private fun hasInterface(prefix: String): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().any { it.name.startsWith(prefix) }
    }.getOrDefault(false)

    /** Settings screen for the given link kind, or null for an unknown kind. */
    fun systemIntent(kind: String): Intent? = when (kind) {
        "wifi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Android 10 and later get the Wi-Fi settings panel; older releases open the full
            // Wi-Fi settings screen.
            Intent(Settings.Panel.ACTION_WIFI)
        else Intent(Settings.ACTION_WIFI_SETTINGS)
        "ethernet", "cellular" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
        "hotspot" -> Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings")
        else -> null
    }
}
