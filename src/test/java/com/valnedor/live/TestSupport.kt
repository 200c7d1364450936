/*
 * Helpers shared by the Robolectric tests: a loopback HTTP server with fixed responses, a wait
 * loop that pumps the main looper while background coroutines finish, and the three-channel
 * playlist they load.
 */
package com.valnedor.live

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/** Serves each path's (status, body) on 127.0.0.1; returns the server's base URL. */
fun HttpServer.route(path: String, status: Int, body: String): String {
    createContext(path) { exchange ->
        val bytes = body.toByteArray()
        // The length is a byte count, so multi-byte UTF-8 text such as Chinese names is sent in
        // full.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    return "http://127.0.0.1:${address.port}$path"
}

/**
 * Port 0 picks a free port, which route reads back from address.
 */
fun localServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

/** Runs the main looper until [done], while coroutines finish on Dispatchers.IO. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails after ten seconds rather than hanging the test.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // idle runs work posted to the main thread, including coroutine resumptions that arrive
        // from the IO dispatcher.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

const val PLAYLIST = """#EXTM3U
#EXTINF:-1 tvg-id="1" group-title="新闻",新闻频道
http://127.0.0.1/news.m3u8
#EXTINF:-1 group-title="体育",体育频道
http://127.0.0.1/sport.m3u8
#EXTINF:-1,电影频道
http://127.0.0.1/movie.m3u8
"""
