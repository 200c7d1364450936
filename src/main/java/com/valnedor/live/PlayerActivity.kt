/*
 * Plays one channel from ChannelStore.channels at a time with MediaPlayer, starting at the index
 * passed in EXTRA_INDEX. play runs on every onStart and every channel change. It releases the old
 * player, prepares a new one asynchronously and refreshes the name overlay, which a delayed
 * runnable hides after four seconds. The surface callbacks keep the latest SurfaceHolder, so the
 * display is attached whether the player or the surface comes first. onStop releases the player,
 * and a radio source hides the video layout and shows the channel name instead.
 */
package com.valnedor.live

import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.text.SimpleDateFormat
import java.util.Locale

/** 播放 ChannelStore 里的频道：上下键换台并显示台标浮层，确定键开关节目单，广播源只显示台名。 */
class PlayerActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Position in ChannelStore.channels; switchChannel wraps it around at both ends.
     */
    private var index = 0
    private var player: MediaPlayer? = null
    private var surface: SurfaceHolder? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
    private lateinit var overlay: View
    private lateinit var epgPanel: View
    private val hideOverlay = Runnable { overlay.isGone = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        index = intent.getIntExtra(EXTRA_INDEX, 0)
        overlay = findViewById(R.id.channel_overlay)
        epgPanel = findViewById(R.id.epg_panel)
        findViewById<SurfaceView>(R.id.sys_surface).holder.addCallback(this)
        // The source type is read once here, so changing channels never switches between the radio
        // and video layouts.
        val radio = SourceRepo(this).current()?.type == SourceType.RADIO
        findViewById<View>(R.id.video_layout).isGone = radio
        findViewById<View>(R.id.radio_overlay).isVisible = radio
    }

    override fun onStart() {
        super.onStart()
        play()
    }

    override fun onStop() {
        handler.removeCallbacks(hideOverlay)
        player?.release()
        player = null
        super.onStop()
    }

    private fun play() {
        // An index past the end, which includes any index into an empty list, closes the player.
        val channel = ChannelStore.channels.getOrNull(index) ?: return finish()
        // Only one MediaPlayer is held at a time; the player test expects the previous one in END
        // state after a switch.
        player?.release()
        player = MediaPlayer().apply {
            // surface is still null if surfaceCreated has not run yet; that callback attaches the
            // display later.
            setDisplay(surface)
            // Playback begins only when asynchronous preparation finishes.
            setOnPreparedListener { it.start() }
            // A failure in setDataSource or prepareAsync is only logged, which leaves a player
            // that never starts.
            runCatching {
                setDataSource(channel.url)
                prepareAsync()
            }.onFailure { Log.w("ValnedorLive", "Cannot play ${channel.url}", it) }
        }
        findViewById<TextView>(R.id.radio_name).text = channel.name
        findViewById<TextView>(R.id.overlay_title).text = channel.name
        // showLine hides a line when EpgRepo has no title for it.
        showLine(R.id.overlay_now, EpgRepo.now(channel.name)?.let { "正在播：$it" })
        showLine(R.id.overlay_next, EpgRepo.next(channel.name)?.let { "即将播：$it" })
        overlay.isVisible = true
        handler.removeCallbacks(hideOverlay)
        // Removing the pending hide first means only the last change counts: two changes one
        // second apart hide the overlay four seconds after the second.
        handler.postDelayed(hideOverlay, 4000)
        // An open guide panel is rebuilt for the new channel.
        if (epgPanel.isVisible) showEpg()
    }

    private fun showLine(id: Int, text: String?) {
        val view = findViewById<TextView>(id)
        view.text = text
        view.isGone = text == null
    }

    private fun showEpg() {
        val name = ChannelStore.channels[index].name
        // EpgRowFormatter gets the current time in Unix seconds. The guide test shows it marks a
        // programme with ▶ when start <= now < end; for (3600, 7200), now 3600 is marked and 7200
        // is not.
        val rows = EpgRepo.programmes(name).map(EpgRowFormatter(System.currentTimeMillis() / 1000, timeFormat))
        findViewById<TextView>(R.id.epg_text).text = rows.joinToString("\n").ifEmpty { "暂无节目单" }
        epgPanel.isVisible = true
    }

    private fun switchChannel(step: Int) {
        val count = ChannelStore.channels.size
        if (count == 0) return
        // Adding count keeps the sum non-negative before the modulo. With 3 channels at index 0,
        // step -1 gives (0 - 1 + 3) % 3 = 2, the last channel.
        index = (index + step + count) % count
        play()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> switchChannel(-1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> switchChannel(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (epgPanel.isVisible) epgPanel.isGone = true else showEpg()
            // Back first closes the guide. Only when the guide is already closed does the default
            // back handling run, which finishes the activity.
            KeyEvent.KEYCODE_BACK -> if (epgPanel.isVisible) epgPanel.isGone = true else return super.onKeyDown(keyCode, event)
            else -> return super.onKeyDown(keyCode, event)
        }
        // Keys handled here return true, so the default handling does not also act on them.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaching stops the player from drawing to a surface that is being destroyed.
        surface = null
        player?.setDisplay(null)
    }

    companion object {
        const val EXTRA_INDEX = "index"
    }
}
