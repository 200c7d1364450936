/*
 * Tests for the programme guide that EpgRepo reads from epg.json in the app cache directory. The
 * file's modification time is set to control its age, and EpgRepo's static cache is cleared before
 * each test so every load reads the file again. The tests check the now and next lines in the
 * channel list and how names are matched. They also check how the running and next programmes are
 * chosen, the fallback to an old file, a malformed file, and the ▶ marker's boundaries.
 */
package com.valnedor.live

import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    private lateinit var server: HttpServer
    /**
     * Unix seconds, the unit of the [start, end, title] entries written to the file.
     */
    private val now = System.currentTimeMillis() / 1000
    private val epgFile get() = File(RuntimeEnvironment.getApplication().cacheDir, "epg.json")
    private val hhmm = SimpleDateFormat("HH:mm", Locale.CHINA)

    @Before fun setUp() {
        server = localServer()
        ReflectionHelpers.setStaticField(EpgRepo::class.java, "cache", null)
    }

    @After fun tearDown() = server.stop(0)

    private fun writeEpg(json: String, ageMs: Long = 0) {
        epgFile.writeText(json)
        // Backdating by ageMs makes the file look that much older.
        epgFile.setLastModified(System.currentTimeMillis() - ageMs)
    }

    @Test fun rowsShowWhatIsOnNowAndNext() {
        // The first entry started ten minutes ago and is running; the second starts in ten
        // minutes.
        val guide = """[[${now - 600}, ${now + 600}, "午间新闻"], [${now + 600}, ${now + 1800}, "体育快讯"]]"""
        writeEpg("""{"新闻频道": $guide, "体育频道": $guide}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.repo.add("", server.route("/live.m3u", 200, PLAYLIST))
        activity.loadChannels()
        fun row(i: Int, id: Int) = activity.channelList.getChildAt(i)?.findViewById<TextView>(id)
        // The list is laid out again on each pass until row 0's programme line turns visible,
        // which shows the guide has reached the adapter.
        idleUntil {
            activity.channelList.layout(0, 0, 1920, 1080)
            row(0, R.id.channel_programme)?.visibility == View.VISIBLE
        }

        // Row 1 is 体育频道, whose guide is matched by its exact name.
        assertEquals("正在播：午间新闻", row(1, R.id.channel_programme)!!.text.toString())
        // The next line starts with the start time formatted HH:mm in the default time zone.
        assertEquals("即将播：${hhmm.format((now + 600) * 1000)}  体育快讯", row(1, R.id.channel_next_programme)!!.text.toString())
        // Row 2, 电影频道, has no guide, so both programme lines are hidden.
        assertEquals(View.GONE, row(2, R.id.channel_programme)!!.visibility)
        assertEquals(View.GONE, row(2, R.id.channel_next_programme)!!.visibility)
    }

    @Test fun channelNamesMatchNormalizedThenByPrefix() {
        writeEpg("""{"CCTV1HD": [[0, 1, "a"]], "CCTV5": [[0, 1, "b"]], "湖南卫视": [[0, 1, "c"]]}""")
        EpgRepo.load(RuntimeEnvironment.getApplication())
        // "cctv-1 hd" finds CCTV1HD, so case, hyphens and spaces are ignored when names are
        // compared.
        assertEquals("a", EpgRepo.programmes("cctv-1 hd").single().title)
        // A prefix match works in either direction: CCTV5 is a prefix of "CCTV-5+ 体育", and "湖南" is
        // a prefix of "湖南卫视".
        assertEquals("b", EpgRepo.programmes("CCTV-5+ 体育").single().title)
        assertEquals("c", EpgRepo.programmes("湖南").single().title)
        assertEquals(emptyList<EpgRepo.Programme>(), EpgRepo.programmes("凤凰"))
    }

    @Test fun nowIsTheRunningProgrammeAndNextTheEarliestToStart() {
        // The entries are out of order. The next programme is the earliest start after now, not
        // the next entry in the file, and an entry ending exactly at now is not running.
        writeEpg(
            """{"A": [[${now - 600}, $now, "已结束"], [$now, ${now + 600}, "正在播"],
            [${now + 1200}, ${now + 1800}, "稍后"], [${now + 600}, ${now + 1200}, "随后"]]}""",
        )
        EpgRepo.load(RuntimeEnvironment.getApplication())
        assertEquals("正在播", EpgRepo.now("A"))
        assertEquals("随后", EpgRepo.next("A"))
    }

    @Test fun aStaleFileIsReadWhenTheServerIsUnreachableAndABadOneGivesNoGuide() {
        // Five hours old; the guide is still read from this file when no fresh one is fetched.
        writeEpg("""{"A": [[0, 1, "旧节目"]]}""", ageMs = 5 * 60 * 60 * 1000L)
        EpgRepo.load(RuntimeEnvironment.getApplication())
        assertEquals("旧节目", EpgRepo.programmes("A").single().title)

        ReflectionHelpers.setStaticField(EpgRepo::class.java, "cache", null)
        // An entry with a string where the end time should be makes the whole file unusable: no
        // programmes and no running title.
        writeEpg("""{"A": [[0, "x"]]}""")
        EpgRepo.load(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<EpgRepo.Programme>(), EpgRepo.programmes("A"))
        assertEquals(null, EpgRepo.now("A"))
    }

    @Test fun theGuideMarksTheProgrammeOnFromItsStartToBeforeItsEnd() {
        val utc = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val programme = EpgRepo.Programme(3600, 7200, "早间新闻")
        // A UTC formatter makes 3600 read as 01:00; at the start the row is marked, and at the end
        // it gets four spaces instead.
        assertEquals("▶ 01:00 - 02:00   早间新闻", EpgRowFormatter(3600, utc)(programme))
        assertEquals("    01:00 - 02:00   早间新闻", EpgRowFormatter(7200, utc)(programme))
    }
}
