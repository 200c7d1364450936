/*
 * Unit tests for M3uParser covering a byte-order mark, CRLF line ends, option lines and a blank
 * line between #EXTINF and its address, an address without #EXTINF, an empty list and non-playlist
 * text.
 */
package com.valnedor.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class M3uParserTest {
    @Test fun readsNameGroupAndTheUrlLineThatFollows() {
        // tvg-name holds a comma, so the name must be taken after the last quote.
        val text = "\uFEFF#EXTM3U x-tvg-url=\"e\"\r\n" +
            "#EXTINF:-1 tvg-name=\"A,B\" group-title=\"新闻\",CCTV-1 综合\r\n#EXTVLCOPT:http-user-agent=x\r\n" +
            "http://h/1.m3u8\r\n\r\nhttp://h/orphan.m3u8\n#EXTINF:-1,电影\nhttp://h/2.m3u8"
        assertEquals(
            listOf(Channel("CCTV-1 综合", "http://h/1.m3u8", "新闻"), Channel("电影", "http://h/2.m3u8", "")),
            M3uParser.parse(text),
        )
    }

    @Test fun anEmptyPlaylistIsAnEmptyListAndOtherTextIsRefused() {
        assertEquals(emptyList<Channel>(), M3uParser.parse("#EXTM3U\n"))
        // Refused because the header has to begin the first line.
        assertThrows(IllegalArgumentException::class.java) { M3uParser.parse("<html>#EXTM3U</html>") }
        assertThrows(IllegalArgumentException::class.java) { M3uParser.parse("") }
    }
}
