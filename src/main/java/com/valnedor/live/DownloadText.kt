package com.valnedor.live

import java.net.HttpURLConnection
import java.net.URI

/**
 * GETs url as UTF-8 text. A status outside 2xx throws SourceHttpException; an address that is not
 * absolute or not a URI throws IllegalArgumentException.
 */
internal fun downloadText(url: String): String {
    val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    TlsCompat.apply(conn)
    try {
        val code = conn.responseCode
        if (code !in 200..299) throw SourceHttpException(code)
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
        conn.disconnect()
    }
}
