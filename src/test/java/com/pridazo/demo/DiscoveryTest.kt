package com.pridazo.demo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import com.pridazo.sender.api.DeviceType
import com.pridazo.stubs.DlnaRenderer
import com.pridazo.stubs.NsdPlatform
import com.pridazo.stubs.SsdpGroup
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun renderersAndReceiversAreListedSelectedAndLost() {
        val ssdp = SsdpGroup().start()
        val tv = DlnaRenderer("Stand-in TV").start()
        ssdp.join(tv)
        // use closes the launched scenario even when a check fails, so the app does not outlive
        // the test.
        rule.launchApp(ssdp).use { listedSelectedAndLost(ssdp, tv) }
    }

    private fun listedSelectedAndLost(ssdp: SsdpGroup, tv: DlnaRenderer) {
        rule.waitUntil(10_000) { rule.shown("Stand-in TV") }
        // A router on the group says NOTIFY too; its description has no AVTransport.
        var described = false
        val router = HttpServer.create(InetSocketAddress(DlnaRenderer.LOOPBACK, 0), 0).apply {
            createContext("/desc.xml") { described = true; DlnaRenderer.respond(it, 200, "<root><device><friendlyName>Router</friendlyName><UDN>uuid:router</UDN></device></root>") }
            start()
        }
        ssdp.alive("http://127.0.0.1:${router.address.port}/desc.xml", "uuid:router")
        until("router described") { described }
        // Seeing the fetch alone would not show the router was turned away; the 300 ms pause gives
        // the app time to act on the description before the list is checked.
        Thread.sleep(300)
        router.stop(0)
        rule.waitForIdle()
        // single() throws unless exactly one device is listed, so a listed router or a duplicate
        // renderer fails here.
        val found = CastEngine.devices.single()
        assertEquals(DeviceType.DLNA to tv.controlUrl, found.type to found.controlUrl)

        val txt = mapOf("deviceid" to "AA:BB:CC:DD:EE:FF", "model" to "AudioAccessory5,1")
        NsdPlatform.announce("_airplay._tcp", "Kitchen", 7000, txt)
        // The same receiver over RAOP adds nothing.
        NsdPlatform.announce("_raop._tcp", "AABBCCDDEEFF@Kitchen", 5000, mapOf("am" to "AudioAccessory5,1"))
        rule.waitForIdle()
        // A HomePod takes the selection from the renderer.
        rule.onNodeWithText("Kitchen").performClick()
        rule.onNodeWithText("HOMEPOD · 127.0.0.1").performClick()
        assertEquals(listOf("Stand-in TV", "Kitchen"), CastEngine.devices.map { it.name })
        // 7000 is the _airplay._tcp port and RAOP announced 5000, so the selection came from the
        // AirPlay announcement.
        assertEquals(7000, CastEngine.selected.value?.port)

        NsdPlatform.lose("_airplay._tcp", "Kitchen")
        ssdp.leave(tv)
        rule.waitUntil(5_000) { !rule.shown("Stand-in TV") }
        // No wait is needed here: the receiver was lost before the renderer left, and the wait
        // above has already seen the renderer go.
        check(!rule.shown("Kitchen")) { "lost receiver still listed" }
        rule.onNodeWithText(L10n.s.selectDevice).assertExists()
    }
}
