/*
 * Downloads and parses a channel playlist on the IO dispatcher, returning any thrown error as a
 * failed Result.
 */
package com.valnedor.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadChannelsFetch(url: String): Result<List<Channel>> =
    withContext(Dispatchers.IO) {
        runCatching { M3uParser.parse(downloadText(url)) }
    }
