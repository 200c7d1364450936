/*
 * Robolectric tests for how MainActivity loads channel lists from a local HTTP server. They cover
 * the screen with no source and a parsed list shown with group suffixes. They also check the
 * failure text for HTTP errors, non-playlist content, a refused connection and an empty address.
 * The last two tests cover the exception-to-text mapping, and show that a load overtaken by a
 * newer generation leaves nothing behind.
 */
package com.valnedor.live

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = localServer()
        // ChannelStore is shared by the whole process, so it is reset to keep channels from an
        // earlier test out.
        ChannelStore.channels = emptyList()
    }

    @After fun tearDown() = server.stop(0)

    /**
     * Each call adds another source, and the expected messages show the newest one is loaded; it
     * waits until the status leaves the loading text.
     */
    private fun MainActivity.load(url: String): String {
        repo.add("", url)
        loadChannels()
        idleUntil { status.text != getString(R.string.loading) }
        return status.text.toString()
    }

    private fun MainActivity.rows(): List<String> {
        // Measuring and laying out at 1920x1080 makes the RecyclerView create child views that can
        // be read.
        channelList.measure(0, 0)
        channelList.layout(0, 0, 1920, 1080)
        return (0 until channelList.childCount).map {
            channelList.getChildAt(it).findViewById<TextView>(R.id.channel_name).text.toString()
        }
    }

    @Test fun startsWithoutSourceThenListsTheSourcesChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.no_source), activity.status.text.toString())

        activity.repo.add("", server.route("/live.m3u", 200, PLAYLIST))
        activity.loadChannels()
        idleUntil { activity.channelList.isShown }

        // A row shows the channel name, then "   ·   " and the group; a channel with no group
        // shows its name alone.
        assertEquals(listOf("新闻频道   ·   新闻", "体育频道   ·   体育", "电影频道"), activity.rows())
        assertEquals("http://127.0.0.1/movie.m3u8", ChannelStore.channels[2].url)
        assertEquals(3, ChannelStore.channels.size)
    }

    @Test fun failedLoadsShowTheirReason() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Binding port 0 and closing it at once gives a port with no listener, which produces the
        // connection failure.
        val closedPort = ServerSocket(0).use { it.localPort }
        // An empty address gets the same invalid-address message as an HTML page served with
        // status 200.
        val failures = mapOf(
            server.route("/missing", 404, "") to "列表地址不存在（HTTP 404）",
            server.route("/forbidden", 403, "") to "源站拒绝访问（HTTP 403）",
            server.route("/page", 200, "<html></html>") to "列表地址或格式无效",
            "http://127.0.0.1:$closedPort/live.m3u" to "无法连接源站",
            "" to "列表地址或格式无效",
        )
        for ((url, reason) in failures) {
            // The URL is the assertion message, so a failing case names itself.
            assertEquals(url, "频道列表加载失败：$reason\n按【菜单】键更换直播源", activity.load(url))
        }
        // A valid header with no entries shows the empty-channels text rather than a failure, and
        // ChannelStore stays empty.
        assertEquals(activity.getString(R.string.empty_channels), activity.load(server.route("/empty", 200, "#EXTM3U\n")))
        assertTrue(ChannelStore.channels.isEmpty())
    }

    @Test fun otherFailuresAreNamed() {
        assertEquals("源站返回 HTTP 500", ChannelLoadError.describe(SourceHttpException(500)))
        assertEquals("连接超时，请检查网络或稍后重试", ChannelLoadError.describe(SocketTimeoutException()))
        assertEquals("无法解析源站域名，请检查地址和网络", ChannelLoadError.describe(UnknownHostException()))
        assertEquals("源站安全连接失败", ChannelLoadError.describe(SSLException("handshake")))
        assertEquals("读取列表失败，请检查直播源", ChannelLoadError.describe(IllegalStateException()))
    }

    @Test fun aLoadOvertakenByANewerOneIsDropped() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Read before loadChannels bumps the counter, so stale is one generation behind; with no
        // source set, the status shows no_source.
        val stale = activity.channelLoadGeneration
        activity.loadChannels()
        // Runs the task directly with the old generation; the downloaded list must be discarded
        // and the status left unchanged.
        runBlocking { activity.loadChannelsTask(stale, server.route("/live.m3u", 200, PLAYLIST)) }
        assertTrue(ChannelStore.channels.isEmpty())
        assertEquals(activity.getString(R.string.no_source), activity.status.text.toString())
    }
}
