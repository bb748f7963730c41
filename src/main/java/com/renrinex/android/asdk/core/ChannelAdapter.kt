/*
 * Shows payment channels in a list that can be expanded. The full channel list stays in channels,
 * and visibleChannels holds what is on screen. It starts as the first page: 2 items in portrait, 4
 * in landscape. ChannelSelectActivity can later refill visibleChannels with every channel. Tapping
 * a row stores selectedPosition and rebinds all rows, so only that row gets the selected
 * background. hasMore tells the activity whether to show its "more" control.
 */
package com.renrinex.android.asdk.core

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo

import util.ImageLoader

class ChannelAdapter(val channels: List<PayChannelInfo>, landscape: Boolean)
    : RecyclerView.Adapter<ChannelViewHolder>() {

    // 本地展示的channel数据
    val visibleChannels: ArrayList<PayChannelInfo> = ArrayList()
    var hasMore: Boolean = true
    // 单页数量（竖屏 2 横屏 4）
    val pageSize: Int = if (landscape) 4 else 2
    var selectedPosition: Int

    init {
        visibleChannels.clear()
        visibleChannels.addAll(getInitialChannels())
        ChannelSelectActivity.logger.debug("init $landscape  ${visibleChannels.size}")
        // For example, 3 channels in portrait show 2, and 3 > 2 makes this true. It is computed
        // only here.
        hasMore = channels.size > visibleChannels.size
        selectedPosition = 0
    }

    fun getInitialChannels(): List<PayChannelInfo> {
        // take returns the whole list when it is shorter than pageSize, and an empty list when
        // there are no channels.
        return channels.take(pageSize)
    }

    override fun getItemCount(): Int = visibleChannels.size

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // Skips positions beyond the visible list, so a stale bind does not index out of range.
        if (position >= visibleChannels.size) return
        holder.itemView.setOnClickListener {
            ChannelSelectActivity.logger.debug("click position: $position")
            // Reads the holder's position when the click happens rather than the position captured
            // at bind time. notifyDataSetChanged then rebinds every row, which clears the old
            // highlight.
            selectedPosition = holder.position
            notifyDataSetChanged()
        }
        val channel = visibleChannels[position]
        val isSelected = position == selectedPosition
        ImageLoader.load(holder.itemView.context, channel.icon, holder.iconView,
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_placeholder)
                .error(R.drawable.default_placeholder)
        )
        holder.nameView.text = channel.name
        holder.itemView.setBackgroundResource(
            if (isSelected) R.drawable.bg_channel_select_item_select
            else R.drawable.bg_channel_select_item_unselect
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_select, parent, false)
        return ChannelViewHolder(view)
    }
}
