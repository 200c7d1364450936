/*
 * On devices below Lollipop, replaces an HTTPS connection's socket factory with one built on a
 * TLSv1.2 context that enables every protocol each socket supports. Other API levels and plain
 * HTTP connections are left as they are. Call apply before the connection connects, because the
 * factory is used when the socket is created.
 */
package com.valnedor.live

import android.os.Build
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object TlsCompat {
    fun apply(connection: HttpURLConnection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return
        val https = connection as? HttpsURLConnection ?: return
        // Any failure here, such as TLSv1.2 being unavailable, keeps the default factory.
        runCatching {
            val context = SSLContext.getInstance("TLSv1.2")
            // Null arguments select the default key managers, trust managers and random source.
            context.init(null, null, null)
            https.sslSocketFactory = ModernTlsSocketFactory(context.socketFactory)
        }
    }

    /**
     * Passes each call to the delegate and sends every socket it creates through patch.
     */
    private class ModernTlsSocketFactory(
        private val delegate: SSLSocketFactory,
    ) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
            patch(delegate.createSocket(s, host, port, autoClose))

        override fun createSocket(host: String?, port: Int): Socket = patch(delegate.createSocket(host, port))

        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            patch(delegate.createSocket(host, port, localHost, localPort))

        override fun createSocket(host: InetAddress?, port: Int): Socket =
            patch(delegate.createSocket(host, port))

        override fun createSocket(
            address: InetAddress?,
            port: Int,
            localAddress: InetAddress?,
            localPort: Int,
        ): Socket = patch(delegate.createSocket(address, port, localAddress, localPort))

        private fun patch(socket: Socket): Socket {
            if (socket is SSLSocket) {
                // Turns on the full supported protocol set rather than only the default-enabled
                // one. Sockets that are not SSL sockets are returned unchanged.
                socket.enabledProtocols = socket.supportedProtocols
            }
            return socket
        }
    }
}
