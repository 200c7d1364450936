/*
 * Checks TlsCompat on an HTTPS connection with SDK_INT faked to 19: a socket from the patched
 * factory must enable every protocol it supports. The bound listener only accepts the TCP
 * connection, and no handshake takes place.
 */
package com.valnedor.live

import android.os.Build
import java.net.ServerSocket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TlsCompatTest {
    @Test fun beforeLollipopEverySupportedProtocolIsEnabled() {
        // API level 19 comes before Lollipop, which is API 21.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        ServerSocket(0).use { listener ->
            val conn = URL("https://127.0.0.1:${listener.localPort}/live.m3u").openConnection() as HttpsURLConnection
            TlsCompat.apply(conn)
            val patched = conn.sslSocketFactory.createSocket("127.0.0.1", listener.localPort) as SSLSocket
            assertEquals(patched.supportedProtocols.toList(), patched.enabledProtocols.toList())
        }
    }
}
