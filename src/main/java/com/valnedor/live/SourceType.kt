/*
 * The two kinds a source can be, saved under their constant names.
 */
package com.valnedor.live

enum class SourceType { TV, RADIO }
