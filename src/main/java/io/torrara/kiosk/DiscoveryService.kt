package io.torrara.kiosk

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * LAN discovery over SSDP/UPnP so clients can find this kiosk without
 * configuration.
 *
 * Flow (all on the local network):
 *   1. Client multicasts M-SEARCH (ssdp:all, upnp:rootdevice or our device
 *      type) on 239.255.255.250:1900.
 *   2. We reply unicast with LOCATION: http://ip:port/description.xml.
 *   3. The client GETs description.xml for the friendly name, device UUID,
 *      and the HTTP base URL.
 *      On start we also send a few NOTIFY ssdp:alive announcements, so
 *      clients don't have to wait for a search.
 *
 * The device UUID is generated once and kept in its own SharedPreferences
 * file.
 */
class DiscoveryService(
    private val context: Context,
    private val httpPort: Int = 8080
) {
    companion object {
        private const val TAG = "DiscoveryService"
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val PREFS = "KioskDiscovery"
        private const val KEY_UUID = "device_uuid"
        private const val DEVICE_TYPE = "urn:torrara-com:device:Kiosk:1"
        /**
         * In seconds; clients may drop the entry after 30 minutes, and alives are sent only at
         * start.
         */
        private const val MAX_AGE = 1800
    }

    @Volatile private var socket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    @Volatile private var running = false

    /**
     * Generated on first access and stored with apply(), so later runs reuse the same id while the
     * preferences file survives.
     */
    val deviceId: String by lazy {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_UUID, it).apply()
        }
    }

    private val usn: String get() = "uuid:$deviceId::$DEVICE_TYPE"

    fun start() {
        if (running) return
        running = true
        acquireMulticastLock()
        thread(isDaemon = true, name = "ssdp-responder") {
            try {
                val group = InetAddress.getByName(SSDP_ADDRESS)
                val sock = MulticastSocket(SSDP_PORT).apply {
                    reuseAddress = true
                    joinGroup(InetSocketAddress(group, SSDP_PORT), null)
                }
                socket = sock
                // A stop() that came before the socket was stored could not close it.
                if (!running) sock.close()

                // Kick off a few unsolicited NOTIFY alives so the device
                // shows up in any already-listening control point's cache
                // without waiting for someone's next search.
                repeat(3) {
                    sendNotify(sock, group)
                    Thread.sleep(300)
                }

                // One buffer serves every datagram; each is decoded before the next receive, and
                // anything past 2048 bytes is cut off.
                val buf = ByteArray(2048)
                while (running) {
                    val packet = DatagramPacket(buf, buf.size)
                    sock.receive(packet) // blocks
                    val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    if (isSearchForUs(text)) {
                        // One reply that cannot be sent leaves the responder answering others.
                        try { respond(sock, packet.address, packet.port) } catch (e: Exception) { Log.w(TAG, "SSDP reply failed: ${e.message}") }
                    }
                }
            } catch (e: Exception) {
                // stop() closes the socket to break the blocking receive, which throws here; the
                // running check keeps that expected exit out of the log. Any other failure (the port
                // taken, the group not joined) stops the service too, so the lock is released and
                // start() can run again.
                if (running) { Log.w(TAG, "SSDP responder stopped: ${e.message}"); stop() }
            }
        }
    }

    fun stop() {
        // Cleared before closing the socket so the loop's resulting exception is not logged as a
        // failure.
        running = false
        try { socket?.close() } catch (e: Exception) { Log.d(TAG, "Discovery socket did not close cleanly: ${e.message}") }
        socket = null
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    /** Answers to:  M-SEARCH * ... ST: ssdp:all | urn:...:Kiosk:1 | upnp:rootdevice */
    private fun isSearchForUs(message: String): Boolean {
        if (!message.startsWith("M-SEARCH", ignoreCase = true)) return false
        val st = message.lineSequence()
            .firstOrNull { it.startsWith("ST:", ignoreCase = true) }
            ?.substringAfter(':')?.trim().orEmpty()
        // A missing ST line yields an empty string and no reply; the header name matches
        // case-insensitively, but its value must match exactly.
        return st == "ssdp:all" || st == DEVICE_TYPE || st == "upnp:rootdevice"
    }

    private fun respond(sock: MulticastSocket, to: InetAddress, port: Int) {
        val location = descriptionUrl()
        val body = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("CACHE-CONTROL: max-age=$MAX_AGE\r\n")
            append("EXT:\r\n")
            append("LOCATION: $location\r\n")
            append("SERVER: Android/UPnP/1.0 TorraRa/1.0\r\n")
            append("ST: $DEVICE_TYPE\r\n")
            append("USN: $usn\r\n")
            append("X-KIOSK-NAME: ${deviceName()}\r\n")
            append("X-KIOSK-ID: $deviceId\r\n")
            append("\r\n")
        }.toByteArray()
        sock.send(DatagramPacket(body, body.size, to, port))
    }

    private fun sendNotify(sock: MulticastSocket, group: InetAddress) {
        val location = descriptionUrl()
        val body = buildString {
            append("NOTIFY * HTTP/1.1\r\n")
            append("HOST: $SSDP_ADDRESS:$SSDP_PORT\r\n")
            append("CACHE-CONTROL: max-age=$MAX_AGE\r\n")
            append("LOCATION: $location\r\n")
            append("NT: $DEVICE_TYPE\r\n")
            append("NTS: ssdp:alive\r\n")
            append("SERVER: Android/UPnP/1.0 TorraRa/1.0\r\n")
            append("USN: $usn\r\n")
            append("X-KIOSK-NAME: ${deviceName()}\r\n")
            append("X-KIOSK-ID: $deviceId\r\n")
            append("\r\n")
        }.toByteArray()
        sock.send(DatagramPacket(body, body.size, group, SSDP_PORT))
    }

    /**
     * The address is read on every call, so a changed IP appears in the next reply.
     */
    private fun descriptionUrl(): String {
        val ip = DeviceController.getDeviceStatus(context).ipAddress
        return "http://$ip:$httpPort/description.xml"
    }

    private fun deviceName(): String =
        ConfigManager.loadConfig(context).admin.deviceName.ifBlank { "TorraRa" }

    /** UPnP device description document. */
    fun descriptionXml(): String {
        val ip = DeviceController.getDeviceStatus(context).ipAddress
        // The configured name is free text; escape it for XML element content.
        val name = deviceName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // trimIndent puts the XML declaration at the very first character, where XML requires it.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <root xmlns="urn:schemas-upnp-org:device-1-0">
              <specVersion><major>1</major><minor>0</minor></specVersion>
              <device>
                <deviceType>$DEVICE_TYPE</deviceType>
                <friendlyName>$name</friendlyName>
                <manufacturer>TorraRa</manufacturer>
                <modelName>TorraRa</modelName>
                <modelDescription>Kiosk display panel</modelDescription>
                <UDN>uuid:$deviceId</UDN>
                <presentationURL>http://$ip:$httpPort/</presentationURL>
              </device>
            </root>
        """.trimIndent()
    }

    private fun acquireMulticastLock() {
        try {
            val wifi = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("torrara-ssdp").apply {
                // Not reference-counted, so repeated acquire calls hold one lock and a single
                // release frees it.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "No multicast lock; searches may not be received")
        }
    }
}
