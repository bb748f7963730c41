/*
 * Tests the pay-channel picker. The product and the channel list arrive as JSON string extras, and
 * the outcome reaches the static resultCallback as an Int. launch builds the activity and drains
 * the main looper so the RecyclerView has laid out its rows. selected tells a highlighted row by
 * the drawable its background was created from. The static finished flag and callback outlive any
 * one activity, so both are reset before each test.
 */
package com.renrinex.android.asdk.core

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ChannelSelectActivityTest {
    /**
     * The name is shown as is, and the price is shown with symbol in front, giving "$0.99".
     */
    private val product = """{"id":"p1","name":"Gems","symbol":"$","price":"0.99","logo":""}"""
    private val got = ArrayList<Int>()

    @Before
    fun reset() {
        ChannelSelectActivity.finished = false
        ChannelSelectActivity.resultCallback = ChannelSelectCallback { got.add(it) }
    }

    /**
     * For n = 3 this gives [{"id":1,"name":"C1"},{"id":2,"name":"C2"},{"id":3,"name":"C3"}], so
     * ids start at 1.
     */
    private fun channels(n: Int) = (1..n).joinToString(",", "[", "]") { """{"id":$it,"name":"C$it"}""" }

    private fun launch(product: String, channels: String): ChannelSelectActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelSelectActivity::class.java)
            .putExtra("key_product", product).putExtra("key_channels", channels)
        return Robolectric.buildActivity(ChannelSelectActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Runs pending main-thread work so that clicks and relayouts take effect before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun ChannelSelectActivity.list() = findViewById<RecyclerView>(R.id.channel_select_product_recycler_view)
    private fun ChannelSelectActivity.view(id: Int) = findViewById<View>(id)
    private fun selected(v: View) = shadowOf(v.background).createdFromResId == R.drawable.bg_channel_select_item_select

    @Test
    fun picksChannelAndPaysInPortrait() {
        val a = launch(product, channels(3))
        assertEquals("Gems", (a.view(R.id.channel_select_product_name) as TextView).text.toString())
        assertEquals("$0.99", (a.view(R.id.channel_select_product_price) as TextView).text.toString())
        val list = a.list()
        // In portrait, two of the three rows show at first, with the first row preselected and the
        // more link visible.
        assertEquals(2, list.childCount)
        assertEquals(listOf(true, false), (0..1).map { selected(list.getChildAt(it)) })
        assertEquals(View.VISIBLE, a.view(R.id.channel_select_product_more).visibility)
        assertEquals(listOf(a.getString(R.string.channel_select_notice_more), a.getString(R.string.channel_select_pay_now)),
            listOf(R.id.channel_select_product_more, R.id.channel_select_play).map { (a.view(it) as TextView).text.toString() })

        // Clicking a row moves the highlight to it.
        list.getChildAt(1).performClick(); idle()
        assertEquals(listOf(false, true), (0..1).map { selected(list.getChildAt(it)) })
        // The more link expands the list to all three channels.
        a.view(R.id.channel_select_product_more).performClick(); idle()
        assertEquals(listOf("C1", "C2", "C3"), (0..2).map {
            list.getChildAt(it).findViewById<TextView>(R.id.channel_select_item_channel_name).text.toString()
        })

        a.view(R.id.channel_select_play).performClick()
        // The 1 handed on matches the selected row's position, not C2's id of 2. The README test,
        // with the first row chosen, gets 0.
        assertEquals(listOf(1), got)
        assertTrue(a.isFinishing)
        // A new launch while finished is still true finishes at once and hands nothing. Each pick
        // must therefore clear finished first.
        assertTrue(launch(product, channels(3)).isFinishing)
        assertEquals(listOf(1), got)
    }

    @Test
    fun closeHandsMinusOne() {
        val a = launch(product, channels(3))
        a.view(R.id.channel_select_close).performClick()
        // Close hands -1, which sets it apart from any row position.
        assertEquals(listOf(-1), got)
        assertTrue(a.isFinishing)
    }

    @Test
    fun unusableDataHandsZero() {
        // A JSON null product, an empty channel list, broken JSON and an empty extra each finish
        // at once and hand 0. reset clears finished between them so that every one is handed.
        assertTrue(launch("null", channels(3)).isFinishing)
        reset()
        assertTrue(launch(product, "[]").isFinishing)
        reset()
        assertTrue(launch("{", channels(3)).isFinishing)
        reset()
        // A missing extra reads as "".
        assertTrue(launch(product, "").isFinishing)
        assertEquals(listOf(0, 0, 0, 0), got)
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    fun landscapeShowsFourOfFiveInTwoColumns() {
        val list = launch(product, channels(5)).list()
        // Landscape uses a two-column grid and shows four of the five channels until more is
        // tapped.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(4, list.childCount)
        val (c0, c1, c2) = (0..2).map { list.getChildAt(it) }
        // The first two items share a row from left to right and the third starts below, so items
        // fill each row first.
        assertTrue(c0.top == c1.top && c0.left < c1.left && c2.top > c0.top)
    }
}
