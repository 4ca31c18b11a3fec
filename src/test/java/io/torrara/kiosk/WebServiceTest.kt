/*
 * Runs WebConfigService through Robolectric's service controller and talks to it over real
 * sockets. It listens for the SSDP alive announcement, sends a search and checks the reply, then
 * matches the announced id against the identity and description endpoints. A second test stands up
 * a small HttpServer on the test address to check the frameable preflight's answers, including its
 * refusal of loopback targets.
 */
package io.torrara.kiosk

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.URLEncoder

/**
 * The web service as Android runs it: its server and its discovery. Needs the tests' network
 * namespace (bin/check): multicast routed onto loopback, and 203.0.113.10 on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class WebServiceTest {
    /**
     * The service is created and started inside each test, so a listener can be ready first.
     * tearDown destroys it after every test.
     */
    private val service = Robolectric.buildService(WebConfigService::class.java)

    @Before fun setUp() = freshStores()

    @After fun tearDown() {
        service.destroy()
    }

    /**
     * Reads datagrams until one passes the filter. The socket's timeout makes receive throw rather
     * than wait forever.
     */
    private fun receive(socket: DatagramSocket, wanted: (String) -> Boolean): String {
        while (true) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            socket.receive(packet)
            String(packet.data, 0, packet.length).takeIf(wanted)?.let { return it }
        }
    }

    @Test fun answersIdentityAndDescriptionAndIsDiscovered() {
        val group = InetAddress.getByName("239.255.255.250")
        MulticastSocket(1900).use { listener ->
            listener.joinGroup(InetSocketAddress(group, 1900), null)
            listener.soTimeout = 5000
            service.create().startCommand(0, 1)
            val notify = receive(listener) { it.startsWith("NOTIFY * HTTP/1.1") }
            assertTrue(notify.contains("NTS: ssdp:alive"))
            // The device id is the rest of the X-KIOSK-ID header line, up to its CRLF.
            val deviceId = notify.substringAfter("X-KIOSK-ID: ").substringBefore("\r\n")

            DatagramSocket().use { searcher ->
                searcher.soTimeout = 5000
                // A standard SSDP search for all targets, sent from an unbound socket so the reply
                // comes straight back to it.
                val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n".toByteArray()
                searcher.send(DatagramPacket(search, search.size, group, 1900))
                val answer = receive(searcher) { true }
                assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.contains(":8080/description.xml\r\n"))
            }
            // The same id must appear in discovery, in /api/identity, and as the UDN in the
            // description.
            assertEquals(deviceId, JsonParser.parseString(fetch("/api/identity").text).asJsonObject["deviceId"].asString)
            assertTrue(fetch("/description.xml").text.contains("<UDN>uuid:$deviceId</UDN>"))
        }
    }

    @Test fun frameablePreflightReportsFramingRulesAndRefusesLoopback() {
        service.create().startCommand(0, 1)
        // Port 0 lets the system pick a free port.
        val site = HttpServer.create(InetSocketAddress("203.0.113.10", 0), 0)
        val base = "http://203.0.113.10:${site.address.port}"
        site.createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/deny" -> exchange.responseHeaders.add("X-Frame-Options", "DENY")
                "/hop" -> exchange.responseHeaders.add("Location", "http://127.0.0.1:8080/")
            }
            // A length of -1 sends the headers with no body. /hop answers 302 to its Location.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/hop") 302 else 200, -1)
            exchange.close()
        }
        site.start()
        try {
            fun check(url: String) =
                JsonParser.parseString(fetch("/api/frameable?url=" + URLEncoder.encode(url, "UTF-8")).text).asJsonObject
            check("$base/deny").let {
                assertFalse(it["frameable"].asBoolean)
                assertEquals("This site refuses to be embedded anywhere.", it["reason"].asString)
            }
            assertTrue(check("$base/open")["frameable"].asBoolean)
            // A direct loopback address and a public page that redirects to loopback both get the
            // same refusal.
            for (local in listOf("http://127.0.0.1:8080/", "$base/hop")) {
                assertEquals("The panel only checks public addresses.", check(local)["reason"].asString)
            }
        } finally {
            site.stop(0)
        }
    }
}
