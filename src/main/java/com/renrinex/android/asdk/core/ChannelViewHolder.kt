/*
 * Looks each view up once, when the holder is created, so binding a row reuses the views found; a
 * layout without these ids makes construction throw.
 */
package com.renrinex.android.asdk.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * One row of the channel list (item_channel_select): the channel's icon and name.
 */
class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: ImageView = view.findViewById(R.id.channel_select_item_channel_icon)
    val nameView: TextView = view.findViewById(R.id.channel_select_item_channel_name)
}
