/*
 * Shows channels in a RecyclerView, each row with the name, the group and the current and next
 * programme from EpgRepo. While the adapter is attached, a main-thread task reposts itself every
 * 60 seconds and notifies all rows with a programme payload, so only the programme lines and the
 * spoken label are rebound. Clicks pass the row's current adapter position to the callback.
 */
package com.valnedor.live

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 频道列表适配器。
 * 节目单文本每分钟刷新一次，只发局部 payload，整块频道列表不会跟着整体刷新。
 */
class ChannelAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var items: List<Channel> = emptyList()
    /**
     * Start times are formatted as hour:minute in the device's default time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val handler = Handler(Looper.getMainLooper())
    private val programmeRefresh = object : Runnable {
        override fun run() {
            refreshProgrammes()
            // Re-posts itself, so the refresh repeats each minute until its callbacks are removed.
            handler.postDelayed(this, 60_000)
        }
    }

    class VH(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channel_name)
        val programme: TextView = view.findViewById(R.id.channel_programme)
        val nextProgramme: TextView = view.findViewById(R.id.channel_next_programme)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Clearing first keeps a single pending refresh if the adapter is attached again.
        handler.removeCallbacks(programmeRefresh)
        handler.postDelayed(programmeRefresh, 60_000)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        handler.removeCallbacks(programmeRefresh)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun submit(list: List<Channel>) {
        items = list
        notifyDataSetChanged()
    }

    /** 只更新节目单辅助文本，避免整块刷新。 */
    fun refreshProgrammes() {
        if (items.isNotEmpty()) {
            // Marks every row changed with the payload; an empty list posts nothing.
            notifyItemRangeChanged(0, items.size, PROGRAMME_PAYLOAD)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false) as LinearLayout
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.name.text = if (ch.group.isNotEmpty()) "${ch.name}   ·   ${ch.group}" else ch.name
        bindProgramme(holder, ch)
        holder.itemView.setOnClickListener {
            // The position is read at click time, so a row moved since binding reports its current
            // index, and a click during removal is dropped.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // A payload bind touches only the programme views; an empty or unrelated payload list
        // falls back to the full two-argument bind.
        if (payloads.contains(PROGRAMME_PAYLOAD)) {
            bindProgramme(holder, items[position])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun bindProgramme(holder: VH, ch: Channel) {
        val now = EpgRepo.now(ch.name)
        val next = EpgRepo.nextProgramme(ch.name)
        // start is in seconds, so it is multiplied into milliseconds for Date.
        val nextText = next?.let { "即将播：${timeFormat.format(Date(it.start * 1000))}  ${it.title}" }
        holder.programme.text = now?.let { "正在播：$it" }
        holder.programme.visibility = if (now == null) View.GONE else View.VISIBLE
        holder.nextProgramme.text = nextText
        holder.nextProgramme.visibility = if (next == null) View.GONE else View.VISIBLE
        // The spoken label joins the name, current and next text and skips absent parts; with no
        // EPG it is just the name line.
        holder.itemView.contentDescription = listOfNotNull(
            holder.name.text.toString(),
            now?.let { "正在播：$it" },
            nextText,
        ).joinToString("，")
    }

    override fun getItemCount(): Int = items.size

    private companion object {
        const val PROGRAMME_PAYLOAD = "programme"
    }
}
