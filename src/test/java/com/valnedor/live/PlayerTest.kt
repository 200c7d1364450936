/*
 * Robolectric tests for PlayerActivity that use ShadowMediaPlayer. A create listener records every
 * player with its shadow, and each test stream is registered with media info so it can prepare and
 * reach STARTED. The first test runs from a click in MainActivity to playback, then covers surface
 * attachment, channel switching with its overlay and guide, and the back key. The second test
 * stores a radio source in preferences and checks that the channel name replaces the video.
 */
package com.valnedor.live

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Kept in creation order, so the last entry is the current player.
     */
    private val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
    private val url get() = players.last().second.dataSource

    @Before fun setUp() {
        ReflectionHelpers.setStaticField(EpgRepo::class.java, "cache", null)
        // Called for every MediaPlayer created, so the test sees players the activity builds
        // itself.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        for (name in listOf("news", "sport", "movie", "fm")) {
            // A shadow player prepares only data sources with registered media info; here each has
            // a one-hour duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/$name.m3u8"), MediaInfo(3_600_000, 0))
        }
    }

    private fun PlayerActivity.key(code: Int) {
        // The activity acts on the down event; the up event completes the press.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun playsTheClickedChannelAndSwitchesWithTheRemote() {
        val now = System.currentTimeMillis() / 1000
        // The first programme runs one minute either side of now, and the second starts in one
        // minute.
        val guide = """[[${now - 60}, ${now + 60}, "午间新闻"], [${now + 60}, ${now + 120}, "体育快讯"]]"""
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // Only the news and movie channels get a guide.
        File(cache, "epg.json").writeText("""{"新闻频道": $guide, "电影频道": $guide}""")
        val server = localServer()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.repo.add("", server.route("/live.m3u", 200, PLAYLIST))
        main.loadChannels()
        idleUntil {
            main.channelList.layout(0, 0, 1920, 1080)
            main.channelList.childCount == 3
        }
        // The server can stop here because the player works from ChannelStore and stream URLs, not
        // the playlist server.
        server.stop(0)
        // Row 1 is the sports channel, so the intent carries index 1.
        main.channelList.getChildAt(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        idleUntil { players.last().second.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(DataSource.toDataSource("http://127.0.0.1/sport.m3u8"), url)
        val holder = shadowOf(player.findViewById<SurfaceView>(R.id.sys_surface)).fakeSurfaceHolder
        // The surface arrives after the player exists; the test reads a private MediaPlayer field
        // to check that surfaceCreated handed the holder over.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(ReflectionHelpers.getField<Any>(players.last().first, "mSurfaceHolder") === holder)

        // Down moves from index 1 to 2, the movie channel, and the sports player must be released.
        player.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(DataSource.toDataSource("http://127.0.0.1/movie.m3u8"), url)
        assertEquals(ShadowMediaPlayer.State.END, players[0].second.state)
        assertEquals("电影频道", player.text(R.id.overlay_title))
        assertEquals("正在播：午间新闻", player.text(R.id.overlay_now))
        assertEquals("即将播：体育快讯", player.text(R.id.overlay_next))
        // Another down wraps from 2 to 0, the news channel.
        player.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(DataSource.toDataSource("http://127.0.0.1/news.m3u8"), url)

        // Center opens the guide: its first line is the running programme marked ▶, and its last
        // line is the next one.
        player.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.text(R.id.epg_text).lines().first().startsWith("▶ "))
        assertTrue(player.text(R.id.epg_text).lines().last().endsWith("体育快讯"))
        // The first back only closes the panel; the second finishes the activity.
        player.key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, player.findViewById<View>(R.id.epg_panel).visibility)
        assertTrue(!player.isFinishing)
        player.key(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)
    }

    @Test fun aRadioSourceShowsTheChannelNameInPlaceOfVideo() {
        // Writes the stored source list directly with a RADIO type, so SourceRepo.current()
        // returns a radio source.
        RuntimeEnvironment.getApplication().getSharedPreferences("valnedor_live", Context.MODE_PRIVATE).edit()
            .putString("sources", """[{"name":"电台","url":"http://127.0.0.1/radio.m3u","type":"RADIO"}]""").commit()
        // Channels are set directly, and the intent has no index, so index 0 plays.
        ChannelStore.channels = listOf(Channel("音乐之声", "http://127.0.0.1/fm.m3u8", ""))
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.radio_overlay).visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.video_layout).visibility)
        assertEquals("音乐之声", player.text(R.id.radio_name))
        assertEquals(DataSource.toDataSource("http://127.0.0.1/fm.m3u8"), url)
    }
}
