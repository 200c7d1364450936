/*
 * Turns M3U playlist text into Channel entries. It drops a leading byte-order mark, trims lines
 * and skips blank ones, and requires #EXTM3U at the start of the first line. It then pairs each
 * #EXTINF with the next line not starting with "#", which becomes that channel's address, and
 * reads the group from group-title.
 */
package com.valnedor.live

/** M3U 播放列表解析：#EXTINF 的台名、group-title 分组，和其后的地址行。 */
object M3uParser {
    private val groupTitle = Regex("group-title=\"([^\"]*)\"")

    /** 不是 #EXTM3U 列表时抛 IllegalArgumentException；没有条目时返回空表。 */
    fun parse(text: String): List<Channel> {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        require(lines.firstOrNull()?.startsWith("#EXTM3U") == true) { "Not an M3U playlist" }
        val channels = ArrayList<Channel>()
        // Holds the latest #EXTINF until an address uses it. A second #EXTINF replaces it, and an
        // address with no pending #EXTINF is skipped.
        var info: String? = null
        for (line in lines.drop(1)) {
            when {
                line.startsWith("#EXTINF") -> info = line
                line.startsWith("#") -> Unit
                info != null -> {
                    // The name follows the comma after the last quoted attribute.
                    val name = info.substringAfterLast('"').substringAfter(',').trim()
                    channels += Channel(name, line, groupTitle.find(info)?.groupValues?.get(1).orEmpty())
                    info = null
                }
            }
        }
        return channels
    }
}
