/*
 * Tests ManLingSDK after init against a local GameServer. Entering the game sends a signed device
 * token, and bad extra data is dropped without error. AppsFlyer forwarding depends on manifest
 * metadata. Pay picks its product and order for ApkPurePay and reports purchases. The Ext_URL flow
 * hands key, login verify, data submit and orders to a second server.
 */
package com.melredor.sdk

import app.testkit.waitFor
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import backend.GameServer
import com.appsflyer.AppsFlyerLib
import com.manling.u8sdk.manlingsdk.ApkPurePay
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MLSDKPayTest {
    /**
     * Built with KEY, the same app key startGame passes as App_Key, so signed requests check out;
     * stopped after each test.
     */
    private val server = GameServer(KEY).start()

    @After
    fun stop() = server.stop()

    private fun submit(vararg kv: Pair<String, String>) = ManLingSDK.getInstance().submitExtraData(MLUserExtraData(mapOf(*kv)))

    private fun payParams(ext: String?) = MLPayParams().apply { productId = "own1"; orderID = "cp1"; extension = ext }

    private fun afEvents() = AppsFlyerLib.getInstance().events.map { it.key }

    @Test
    fun enterGameSendsTheSignedDeviceToken() {
        val (_, rec) = startGame(server)
        // Login is called once the key is in, so it runs at once instead of being held.
        awaitKey(server)
        ManLingSDK.getInstance().login()
        submit("eventName" to "enterGame", "roleId" to "r1")
        waitFor("device token") { server.received("/v2/User/updateDeviceToken").isNotEmpty() }
        val req = server.received("/v2/User/updateDeviceToken").single()
        assertTrue(req.signOk)
        // The token sent is the accessToken the game received on login.
        assertEquals(rec.logins[0]["accessToken"], req.params["accessToken"])
    }

    @Test
    fun badEventsAreDroppedQuietly() {
        val (activity, _) = startGame(server)
        ManLingSDK.getInstance().submitExtraData(null)
        ManLingSDK.getInstance().submitExtraData(MLUserExtraData(null))
        submit("eventName" to "upgrade", "roleLevel" to "ten")
        submit("eventName" to "AppsFlyer", "logEvent" to "create_role")
        // Null data, a null map and a non-numeric roleLevel are all dropped, so only create_role
        // reaches AppsFlyer.
        assertEquals(listOf("create_role"), afEvents())
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putBoolean("ML_AF_REPORT_CREATE_ROLE", true) }
        submit("eventName" to "AppsFlyer", "logEvent" to "create_role")
        submit("eventName" to "AppsFlyer", "logEvent" to "tutorial")
        // With ML_AF_REPORT_CREATE_ROLE set in the app metadata, a second create_role is not
        // forwarded, while tutorial still is.
        assertEquals(listOf("create_role", "tutorial"), afEvents())
    }

    @Test
    fun channelPayChargesThroughApkPure() {
        val (_, rec) = startGame(server)
        val billing = ApkPurePay.getInstance()
        ManLingSDK.getInstance().pay(payParams("""{"productId":"gp1"}"""))
        // A JSON extension with productId overrides the product, so the charge is (cp1, gp1). An
        // unpaid charge reports code 11 with the order.
        assertEquals(listOf("cp1", "gp1"), billing.charges.last().toList())
        assertEquals(11 to "pay unpaid cp1", rec.results.last())
        ManLingSDK.getInstance().pay(payParams(null))
        // Without an extension, the params' productId is charged.
        assertEquals(listOf("cp1", "own1"), billing.charges.last().toList())
        billing.setPaid(499, "USD")
        ManLingSDK.getInstance().pay(payParams("not json"))
        // Extension text that is not JSON also falls back to own1. After setPaid(499, "USD") the
        // result code is 10.
        assertEquals("own1", billing.charges.last()[1])
        assertEquals(10, rec.results.last().first)
        waitFor("pay finish") { "af_purchase" in afEvents() }
        val values = AppsFlyerLib.getInstance().events.last().value
        // The purchase event divides the amount by 100: 499 becomes af_revenue 4.99.
        assertEquals(4.99, values["af_revenue"])
        assertEquals("USD", values["af_currency"])
        ManLingSDK.getInstance().pay(null)
        assertEquals(11, rec.results.last().first)
    }

    @Test
    fun extSdkPathInitLoginSubmitAndPay() {
        val ext = GameServer(KEY).start()
        ext.initExtras["extInfo"] = "x1"
        try {
            val (activity, rec) = startGame(server, mapOf("Ext_URL" to ext.baseUrl))
            // Ext_URL makes the SDK take the key from the second server; ManLingSDK.getPublicKey
            // then gives that same key.
            waitFor("ext key") { MLSDK.getInstance().getCache("ext_publicKey") == ext.publicKey }
            assertEquals(ext.publicKey, ManLingSDK.getPublicKey())
            ManLingSDK.getInstance().login()
            waitFor("verified login") { rec.logins.isNotEmpty() }
            val userId = MLSDK.getInstance().getCache("ext_userId")
            assertEquals(userId, rec.logins[0]["userId"])
            // The cached user id is the id the ext server verified, with an ext_ prefix.
            assertEquals("ext_" + ext.received("/v2/User/Verify").single().params["userId"], userId)

            submit("eventName" to "enterGame", "roleId" to "r1")
            // Entering the game also writes the ext refresh token to the AccountMsg preferences.
            assertEquals(MLSDK.getInstance().getCache("ext_refreshToken"),
                activity.getSharedPreferences("AccountMsg", Context.MODE_PRIVATE).getString("refreshToken", null))
            waitFor("ext submit") { ext.received("/v2/User/SubmitData").isNotEmpty() }
            assertEquals("r1", ext.received("/v2/User/SubmitData").single().params["roleId"])

            ManLingSDK.getInstance().pay(payParams(null))
            waitFor("order paid") { rec.results.last().first == 11 }
            val order = ext.received("/v2/Pay/Order").single()
            assertTrue(order.signOk)
            assertEquals(userId, order.params["userId"])
            assertEquals("x1", order.params["extInfo"])
            // The ext server's order id, order1, replaces the game's cp1 in the charge.
            assertEquals(listOf("order1", "own1"), ApkPurePay.getInstance().charges.last().toList())
            // After payment the order id is kept under report_orders.
            waitFor("order kept") { MLSDK.getInstance().getCache("report_orders") == "order1" }
        } finally {
            ext.stop()
        }
    }
}
