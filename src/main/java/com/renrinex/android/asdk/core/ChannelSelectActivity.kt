/*
 * A payment channel picker page. onCreate decodes a product and a channel list from JSON intent
 * extras and attaches a ChannelAdapter. updateLayout then sizes the root for the current
 * orientation, sets the grid columns, fills the product header and binds the buttons. Results
 * leave only through the static resultCallback: -1 for close, the selected position for pay, and 0
 * when the extras are unusable. The companion state is shared with ChannelSelectCallback:
 * activeInstance lets it finish this page, and finished makes any later launch close at once.
 */
package com.renrinex.android.asdk.core

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo
import com.renrinex.android.asdk.core.net.entity.Product

import app.device.ConfigSerializer
import util.ImageLoader
import util.WindowHelper

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

import logging.Logger

class ChannelSelectActivity : Activity() {
    companion object {
        @JvmStatic
        val logger: Logger = LoggerFactory.getLogger("ChannelSelectActivityLog")

        /**
         * Set in onCreate so the callback side can finish this page; onDestroy clears it.
         */
        @JvmStatic
        var activeInstance: ChannelSelectActivity? = null

        // 选择结束后置为 true，之后再打开的页面直接关闭
        @JvmStatic
        var finished: Boolean = false

        /**
         * Receives the result code. While it is null, the close, pay and bad-data paths report
         * nothing.
         */
        @JvmStatic
        var resultCallback: ((Int) -> Unit)? = null
    }

    /**
     * Recomputed by updateOrientation before the adapter is built, so this default is only a
     * starting value.
     */
    private var landscape = true
    private var product: Product? = null
    private val channelList = ArrayList<PayChannelInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")
        // Returns before activeInstance is set, so a page closed this way never becomes the
        // instance that ChannelSelectCallback finishes.
        if (finished) {
            finish()
            return
        }
        activeInstance = this
        setContentView(R.layout.channel_select_portrait_activity)
        // Must run before the adapter is created, because the adapter fixes its page size from
        // landscape.
        updateOrientation()

        // Both extras are JSON decoded with ConfigSerializer.json. A missing extra becomes an
        // empty string, and an extra that does not decode counts as absent.
        val productStr = intent.getStringExtra("key_product") ?: ""
        val payChannelInfosStr = intent.getStringExtra("key_channels") ?: ""
        logger.debug("productStr: " + productStr + ", payChannelInfosStr: " + payChannelInfosStr)
        with (ConfigSerializer.json) {
            product = try { decodeFromString(Product.serializer().nullable, productStr) } catch (e: IllegalArgumentException) { null }
            val payChannelInfos: List<PayChannelInfo>? = try { decodeFromString(ListSerializer(PayChannelInfo.serializer()), payChannelInfosStr) } catch (e: IllegalArgumentException) { null }
            logger.debug("product: ${product?.id}, payChannelInfos: ${payChannelInfos?.size}")
            // A missing product, an undecodable list or an empty list all take the else branch.
            // That branch reports 0 but does not finish the page.
            if (product != null && payChannelInfos != null && payChannelInfos.isNotEmpty()) {
                channelList.clear()
                channelList.addAll(payChannelInfos)
                // The adapter keeps a reference to channelList itself, not a separate copy.
                recyclerView.adapter = ChannelAdapter(channelList, landscape)
            } else {
                logger.info("select activity data is error, ${product == null}, ${payChannelInfos == null || payChannelInfos.isEmpty()}")
                resultCallback?.let { it(0) }
            }
        }
        // Runs after the adapter is attached so that the "more" visibility reads the real hasMore.
        // With no adapter it falls back to showing "more".
        updateLayout()
        window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        WindowHelper.fit(this)
    }

    private val root: View by lazy {
        findViewById(R.id.channel_select_root)
    }

    val closeView: View by lazy {
        findViewById(R.id.channel_select_close)
    }

    private val productIconView: ImageView by lazy {
        findViewById(R.id.channel_select_product_icon)
    }
    private val productNameView: TextView by lazy {
        findViewById(R.id.channel_select_product_name)
    }
    private val productPriceView: TextView by lazy {
        findViewById(R.id.channel_select_product_price)
    }
    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.channel_select_product_recycler_view)
    }
    private val loadMoreView: View by lazy {
        findViewById(R.id.channel_select_product_more)
    }
    private val payNowView: TextView by lazy {
        findViewById(R.id.channel_select_play)
    }

    /**
     * Uses the raw display size in pixels. A square display counts as portrait.
     */
    private fun updateOrientation() {
        val width = windowManager.defaultDisplay.width
        val height = windowManager.defaultDisplay.height
        logger.debug("width: $width, height: $height")
        landscape = width > height
    }

    private fun updateLayout() {
        updateOrientation()

        if (landscape) {
            // 横屏状态下居中，四周留出边距
            val marginX = (100 * resources.displayMetrics.density + 0.5f).toInt()
            val marginY = (26 * resources.displayMetrics.density + 0.5f).toInt()
            val layoutParams = root.layoutParams as FrameLayout.LayoutParams
            layoutParams.height = windowManager.defaultDisplay.height - marginY - marginY
            layoutParams.width = windowManager.defaultDisplay.width - marginX - marginX
            layoutParams.setMargins(marginX, marginY, marginX, marginY)
            root.layoutParams = layoutParams
        } else {
            // 竖屏状态下高度取一半
            val layoutParams = root.layoutParams as FrameLayout.LayoutParams
            // Portrait uses the bottom-sheet style size: half the display height, full width and
            // no margins.
            layoutParams.height = windowManager.defaultDisplay.height / 2
            layoutParams.width = windowManager.defaultDisplay.width
            layoutParams.setMargins(0, 0, 0, 0)
            root.layoutParams = layoutParams
        }

        // In landscape, 2 columns hold the 4-item first page as 2 rows. In portrait, 1 column
        // holds 2 items.
        val numColumns = if (landscape) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(this, numColumns)

        product?.let {
            logger.debug("${it.name}, ${it.symbol}, ${it.price}")
            ImageLoader.load(this, it.logo, productIconView, RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_placeholder)
                .error(R.drawable.default_placeholder)
            )
            productNameView.text = it.name
            productPriceView.text = "${it.symbol}${it.price}"
        }

        // Runs again on every layout update. setOnClickListener replaces the earlier listener, so
        // listeners do not pile up.
        bindClickListeners()
        val channelAdapter = recyclerView.adapter as? ChannelAdapter
        // Reads the flag fixed when the adapter was built. With no adapter it defaults to true.
        val hasMore = channelAdapter?.hasMore ?: true
        loadMoreView.visibility = if (hasMore) View.VISIBLE else View.GONE
    }

    private fun bindClickListeners() {
        // 关闭按钮：回调出去
        closeView.setOnClickListener {
            onCloseClick(it)
        }

        // 更多：展开所有支付方式
        loadMoreView.setOnClickListener {
            onLoadMoreClick(this, it)
        }

        // 立即支付：回调出去
        payNowView.setOnClickListener {
            onPayNowClick(this, it)
        }
    }

    private fun onCloseClick(it: View) {
        logger.debug("click close channel dialog.")
        // Only reports -1. Closing the page is left to whoever handles the callback.
        resultCallback?.let { it(-1) }
    }

    private fun onLoadMoreClick(self: ChannelSelectActivity, it: View) {
        // Lets the list take the full parent size so that all channels fit, then replaces the
        // visible page with every channel.
        val params = self.recyclerView.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        self.recyclerView.layoutParams = params
        val adapter = self.recyclerView.adapter as? ChannelAdapter
        adapter?.let {
            adapter.visibleChannels.clear()
            adapter.visibleChannels.addAll(adapter.channels)
            logger.debug("loadAll ${adapter.visibleChannels.size}")
            adapter.notifyDataSetChanged()
        }
    }

    private fun onPayNowClick(self: ChannelSelectActivity, it: View) {
        val adapter = self.recyclerView.adapter as? ChannelAdapter
        // The visible list always starts at the beginning of channels, so this index is also the
        // channel's index in the full list. It is 0 when there is no adapter.
        val p = adapter?.selectedPosition ?: 0
        logger.debug("点击pay now, 选中的位置是: $p")
        resultCallback?.let { it(p) }
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.debug("onDestroy")
        // Clears only its own registration, so a newer page that has already registered is not
        // unset.
        if (activeInstance === this) activeInstance = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logger.debug("onNewIntent")
    }

    /**
     * super is not called, so the back key leaves the page open.
     */
    override fun onBackPressed() {
        logger.debug("onBackPressed")
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logger.debug("onConfigurationChanged")
        // Re-sizes the root and the grid after a rotation. The adapter keeps the page size it was
        // created with.
        updateLayout()
    }
}
