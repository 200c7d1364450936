/*
 * A named channel-list URL, treated as TV unless marked otherwise.
 */
package com.valnedor.live

data class Source(val name: String, val url: String, val type: SourceType = SourceType.TV)
