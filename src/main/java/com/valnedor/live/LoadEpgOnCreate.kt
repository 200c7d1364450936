/*
 * Starts loading guide data through EpgRepo using the application context.
 */
package com.valnedor.live

// 预加载 EPG
internal fun MainActivity.loadEpgOnCreate() {
    EpgRepo.load(applicationContext)
}
