/*
 * Checks the JSON wire shape of the network entities, using the shared json instance from
 * ConfigSerializer. Keys are snake_case, absent keys fall back to declared defaults, and an absent
 * key that has no default makes decoding throw SerializationException.
 */
package com.renrinex.android.asdk.core.net.entity

import app.device.ConfigSerializer.json
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EntityWireTest {
    @Test
    fun queryOrderReqUsesSnakeCaseKeys() {
        // DeviceInfo() encodes as {}, so this json leaves out values that equal their defaults.
        val req = QueryOrderReq(listOf("o1"), "app1", "gp", 5, DeviceInfo(), 2)
        assertEquals(
            """{"order_id":["o1"],"app_id":"app1","channel":"gp","ts":5,"device":{},"order_type":2}""",
            json.encodeToString(QueryOrderReq.serializer(), req)
        )
    }

    @Test
    fun absentKeysTakeDefaultsOrFail() {
        assertEquals(
            "com.renrinex.android.asdk.channel.web.WebChannel",
            json.decodeFromString(PayChannelInfo.serializer(), """{"id":3}""").className
        )
        val init = json.decodeFromString(SDKInitRsp.serializer(), "{}")
        // An empty object gives retcode -1 and an empty packageNames list, not a failure.
        assertEquals(-1, init.retcode)
        assertEquals(emptyList<String>(), init.packageNames)
        assertEquals(
            Product("p1", "Gems", "$", "0.99", ""),
            json.decodeFromString(Product.serializer(), """{"id":"p1","name":"Gems","symbol":"$","price":"0.99"}""")
        )
        // The three given keys are not enough for VerifyReq, so decoding must fail.
        assertThrows(SerializationException::class.java) {
            json.decodeFromString(
                VerifyReq.serializer(),
                """{"order_id":"o","ch_order_id":"c","in_app_purchase_data":"d"}"""
            )
        }
    }
}
