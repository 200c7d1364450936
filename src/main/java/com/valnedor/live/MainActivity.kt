/*
 * Shows the current source's channels and lets the remote manage sources. Each loadChannels call
 * bumps the generation, shows a status line in place of the list and starts loadChannelsTask in
 * lifecycleScope. At creation the programme guide loads on the IO dispatcher, and the adapter then
 * refreshes its programme lines. The menu key opens a dialog listing the sources, followed by an
 * add entry and a remove entry. Clicking a channel row starts PlayerActivity with that row's
 * index.
 */
package com.valnedor.live

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 频道列表：当前直播源的频道和节目单；【菜单】键管理直播源，确定键播放。 */
class MainActivity : FragmentActivity() {
    val repo by lazy { SourceRepo(this) }
    /**
     * PlayerActivity looks this index up in ChannelStore.channels.
     */
    val adapter = ChannelAdapter { index ->
        startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index))
    }
    lateinit var status: TextView
    lateinit var channelList: RecyclerView
    /** Bumped by every load; a finished load whose generation is older is dropped. */
    var channelLoadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        channelList = findViewById(R.id.channel_list)
        channelList.layoutManager = LinearLayoutManager(this)
        channelList.adapter = adapter
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { loadEpgOnCreate() }
            adapter.refreshProgrammes()
        }
        loadChannels()
    }

    fun showStatus(text: Int) {
        status.setText(text)
        status.isVisible = true
        channelList.isGone = true
    }

    fun loadChannels() {
        // The counter rises even when there is no source, so a load still running for an earlier
        // source is superseded as well.
        val generation = ++channelLoadGeneration
        val source = repo.current() ?: return showStatus(R.string.no_source)
        showStatus(R.string.loading)
        lifecycleScope.launch { loadChannelsTask(generation, source.url) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showMenu() {
        val sources = repo.list()
        val current = repo.currentIndex()
        // Item positions: 0 until sources.size are the sources, with the current one marked ▶.
        // Position sources.size adds a source and sources.size + 1 removes the current one; with
        // two sources these are 2 and 3.
        val items = sources.mapIndexed { i, s -> if (i == current) "▶ ${s.name}" else s.name } +
            listOf("添加直播源", "删除当前直播源")
        AlertDialog.Builder(this)
            .setTitle(R.string.change_source)
            .setItems(items.toTypedArray()) { _, which ->
                when (which) {
                    in sources.indices -> SwitchSourceAction(this, which)()
                    sources.size -> showAddSource()
                    else -> {
                        // Removes whatever currentIndex reports, then reloads whichever source is
                        // current afterwards.
                        repo.removeAt(current)
                        loadChannels()
                    }
                }
            }
            .setNegativeButton(R.string.action_cancel) { _, _ -> noOp() }
            .show()
    }

    private fun showAddSource() {
        val url = EditText(this).apply { setHint(R.string.source_hint) }
        AlertDialog.Builder(this)
            .setMessage(R.string.add_source_message)
            .setView(url)
            .setPositiveButton(R.string.action_ok) { _, _ ->
                repo.add("", url.text.toString().trim())
                // The address is stored with an empty name and loaded even when blank; the menu
                // test expects the stored name to read back as the URL.
                loadChannels()
            }
            .setNegativeButton(R.string.action_cancel) { _, _ -> noOp() }
            .show()
    }
}
