/*
 * Drives the source menu with the menu key and Robolectric's latest AlertDialog, and checks how
 * SourceRepo stores and reads back its list. Item positions follow MainActivity's menu: the
 * sources first, then add, then remove the current one. The second test writes the preferences
 * directly to check broken JSON, RADIO sources, and how removals move the current index.
 */
package com.valnedor.live

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SourceMenuTest {
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = localServer()
    }

    @After fun tearDown() = server.stop(0)

    private fun MainActivity.menu(item: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun MainActivity.add(url: String) {
        // The add entry comes right after the sources, at position list size.
        menu(repo.list().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The first channel's name shows which source has been loaded.
     */
    private fun showing(name: String) = idleUntil { ChannelStore.channels.firstOrNull()?.name == name }

    @Test fun addSwitchAndRemoveSourcesFromTheMenu() {
        val first = server.route("/a.m3u", 200, PLAYLIST)
        val second = server.route("/b.m3u", 200, "#EXTM3U\n#EXTINF:-1,广播台\nhttp://127.0.0.1/b.m3u8\n")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.add(first)
        showing("新闻频道")
        activity.add(second)
        showing("广播台")
        // Names equal the URLs because add is given an empty name.
        assertEquals(listOf(first, second), activity.repo.list().map { it.name })

        activity.menu(0)
        showing("新闻频道")
        // With two sources, item 3 removes the current one (the first), so the second is loaded;
        // with one source left, item 2 removes it.
        activity.menu(3)
        showing("广播台")
        activity.menu(2)
        assertEquals(activity.getString(R.string.no_source), activity.status.text.toString())

        // A blank address is still stored and loaded, and the load ends in the failure message.
        activity.add("")
        idleUntil { activity.status.text.startsWith("频道列表加载失败") }
    }

    @Test fun storedSourcesAreReadBackSafely() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("valnedor_live", Context.MODE_PRIVATE)
        val repo = SourceRepo(RuntimeEnvironment.getApplication())
        // Truncated JSON reads back as no sources.
        prefs.edit().putString("sources", "[{\"name\":").commit()
        assertEquals(emptyList<Source>(), repo.list())

        prefs.edit().putString("sources", """[{"name":"电台","url":"u","type":"RADIO"}]""").commit()
        // A single stored source is the current one.
        assertEquals(Source("电台", "u", SourceType.RADIO), repo.current())

        repo.add("", "v")
        repo.add("三", "w")
        // The list is [电台, v, 三] with the newest current; removing that last entry makes index 1
        // current.
        repo.removeAt(2)
        assertEquals(1, repo.currentIndex())
        // An index past the end leaves the list unchanged.
        repo.removeAt(5)
        assertEquals(listOf("电台", "v"), repo.list().map { it.name })

        repo.add("三", "w")
        repo.setCurrent(1)
        // Removing an entry before the current one shifts the current index down, so it still
        // points at v.
        repo.removeAt(0)
        assertEquals("v", repo.current()?.name)
    }
}
