/*
 * Shows the result of a channel load unless a newer load has started since. On success it fills
 * the store and the list and focuses the list. An empty list or a failure shows a status message
 * instead.
 */
package com.valnedor.live

import android.util.Log
import androidx.core.view.isGone
import androidx.core.view.isVisible

internal suspend fun MainActivity.loadChannelsTask(generation: Int, url: String) {
    val result = loadChannelsFetch(url)
    // A different generation means this load was superseded, so its result is dropped.
    if (generation != channelLoadGeneration) return

    result.onSuccess { channels ->
        if (channels.isEmpty()) {
            showStatus(R.string.empty_channels)
        } else {
            ChannelStore.channels = channels
            adapter.submit(channels)
            status.isGone = true
            channelList.isVisible = true
            channelList.requestFocus()
        }
    }.onFailure { error ->
        Log.w("ValnedorLive", "Channel list failed: ${ChannelLoadError.describe(error)}")
        status.text = "频道列表加载失败：${ChannelLoadError.describe(error)}\n按【菜单】键更换直播源"
        status.isVisible = true
        channelList.isGone = true
    }
}
