/*
 * Volatile, so a newly assigned list is visible to every thread.
 */
package com.valnedor.live

/** 内存中的频道缓存。 */
object ChannelStore {
    @Volatile
    var channels: List<Channel> = emptyList()
}
