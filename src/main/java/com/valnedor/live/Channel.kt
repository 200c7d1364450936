/*
 * Holds one playable channel: display name, stream address and group label.
 */
package com.valnedor.live

data class Channel(
    val name: String,
    val url: String,
    val group: String,
)
