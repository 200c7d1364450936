/*
 * Loads a per-channel programme guide into memory, reusing a cached JSON file for up to four hours
 * before downloading it again. Queries read that map synchronously; until a load succeeds, they
 * yield empty or null. Current and next programmes are chosen by the current time in seconds.
 */
package com.valnedor.live

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * 节目单查询。仅用于信息展示，不影响播放。
 * - 数据：远程 EPG JSON，本地缓存四小时；失败静默。
 * - 匹配：台名归一化（去空格、去横杠、全大写）后查找，找不到时双向前缀兜底；仍无则返回空表。
 * - 时间戳单位为秒。
 */
object EpgRepo {

    /**
     * start and end are epoch seconds; a programme covers start up to, but not including, end.
     */
    data class Programme(val start: Long, val end: Long, val title: String)

    private const val EPG_URL = "https://www.tvguide.example/live/epg.json"
    private const val TTL_MS = 4 * 60 * 60 * 1000L

    // 台名 -> 节目列表。null 表示还没成功加载过。
    @Volatile private var cache: Map<String, List<Programme>>? = null

    /**
     * Strips whitespace and hyphens and upper-cases the rest, e.g. "cctv-1 hd" becomes "CCTV1HD".
     */
    private fun norm(name: String): String =
        name.replace(Regex("[\\s\\-]"), "").uppercase(Locale.ROOT)

    /** 在 IO 线程调用；拉取或解析失败都只是没有 EPG（不抛错、不影响播放）。 */
    fun load(context: Context) {
        // Only a successful parse sets cache, so a failed load is retried on the next call.
        if (cache != null) return
        val file = File(context.cacheDir, "epg.json")
        runCatching {
            // A missing or older file triggers a download; a failed download is swallowed and any
            // existing file is still parsed below.
            val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() <= TTL_MS
            if (!fresh) {
                val conn = URL(EPG_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                TlsCompat.apply(conn)
                try {
                    // Written aside and renamed only when complete, so a dropped download never
                    // leaves a truncated file that looks fresh.
                    val part = File(context.cacheDir, "epg.json.part")
                    conn.inputStream.use { input ->
                        FileOutputStream(part).use { out -> input.copyTo(out) }
                    }
                    part.renameTo(file)
                } finally {
                    conn.disconnect()
                }
            }
        }
        runCatching {
            // Expects each key to map to arrays of [start, end, title]; one malformed entry aborts
            // the whole parse and leaves cache null.
            val obj = JSONObject(file.readText())
            val map = HashMap<String, List<Programme>>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val arr = obj.getJSONArray(key)
                val list = (0 until arr.length()).map { i ->
                    val t = arr.getJSONArray(i)
                    Programme(t.getLong(0), t.getLong(1), t.getString(2))
                }
                map[key] = list
            }
            cache = map
        }
    }

    /** 同步查询，主线程安全。先按归一化台名查找；命不中返回空表。 */
    fun programmes(channelName: String): List<Programme> {
        val map = cache ?: return emptyList()
        val n = norm(channelName)
        // With several prefix matches, HashMap iteration order decides the winner; e.g. "CCTV1"
        // may resolve to a "CCTV10" entry.
        map[n]?.let { return it }
        // 兜底：双向前缀匹配，命中即用。
        return map.entries.firstOrNull { (k, _) ->
            k.startsWith(n) || n.startsWith(k)
        }?.value ?: emptyList()
    }

    fun now(channelName: String): String? {
        val nowSec = System.currentTimeMillis() / 1000
        // At 1100 seconds, a 900–1100 slot is over and a 1100–1200 slot is current.
        return programmes(channelName).firstOrNull { nowSec >= it.start && nowSec < it.end }?.title
    }

    fun next(channelName: String): String? = nextProgramme(channelName)?.title

    fun nextProgramme(channelName: String): Programme? {
        val nowSec = System.currentTimeMillis() / 1000
        // Earliest strictly future start, whatever the list order.
        return programmes(channelName)
            .filter { it.start > nowSec }
            .minByOrNull { it.start }
    }
}
