package com.pridazo.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * Stand-in for the platform's mDNS, which Robolectric's NsdManager only records: finds, resolves
 * and loses services for the app's discovery and resolve listeners, as the platform would.
 */
object NsdPlatform {
    private val nsd: ShadowNsdManager
        get() = Shadow.extract(ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java))

    private fun info(type: String, name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    /** A service of [type] appears on 127.0.0.1:[port] with TXT [txt]. */
    fun announce(type: String, name: String, port: Int, txt: Map<String, String>) {
        val found = info(type, name)
        nsd.getDiscoveryListeners(type).orEmpty().forEach { it.onServiceFound(found) }
        val resolved = info(type, name).apply {
            host = InetAddress.getByName("127.0.0.1")
            this.port = port
            txt.forEach { (k, v) -> setAttribute(k, v) }
        }
        nsd.getResolveListeners(found).orEmpty().forEach { it.onServiceResolved(resolved) }
    }

    fun lose(type: String, name: String) = nsd.getDiscoveryListeners(type).orEmpty().forEach { it.onServiceLost(info(type, name)) }
}
