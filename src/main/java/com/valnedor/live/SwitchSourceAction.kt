/*
 * Callable that makes the source at a fixed index current, then reloads the channel list.
 */
package com.valnedor.live

internal class SwitchSourceAction(
    private val activity: MainActivity,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        activity.repo.setCurrent(index)
        activity.loadChannels()
    }
}
