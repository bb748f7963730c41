/*
 * Checks how submitExtraData routes game events by eventName. They go to AppsFlyer, Adjust,
 * Firebase topics, the notification permission request and the store page. A pay-success result
 * becomes an AppsFlyer purchase. Before each test MLSDK is inited with empty params and no
 * listener.
 */
package com.melredor.sdk

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessaging
import java.util.AbstractMap.SimpleEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManLingSDKEventsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MLSDK.getInstance().init(activity, MLSDKParams(emptyMap()), null)
    }

    private fun submit(vararg kv: Pair<String, String>) {
        ManLingSDK.getInstance().submitExtraData(MLUserExtraData(mapOf(*kv)))
        // Idling runs what the SDK posted to the main looper, so its effects show before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun attributionEventsReachTheirSdks() {
        val af = AppsFlyerLib.getInstance().events
        submit("eventName" to "AppsFlyer", "logEvent" to "af_tutorial", "step" to "2")
        // Every key but eventName and logEvent becomes an event value, kept as a string.
        assertEquals(SimpleEntry("af_tutorial", mapOf("step" to "2")), af.last())
        submit("eventName" to "upgrade", "roleLevel" to "12")
        // upgrade becomes af_level_achieved with roleLevel as the integer af_level: "12" gives 12.
        assertEquals(SimpleEntry("af_level_achieved", mapOf("af_level" to 12)), af.last())
        // The order sits as a JSON string inside data.data; amount 499 becomes af_revenue 4.99.
        MLSDK.getInstance().onResult(MLSDK.CODE_PAY_SUCCESS, """{"data":{"data":"{\"amount\":499,\"currency\":\"USD\"}"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SimpleEntry("af_purchase", mapOf("af_revenue" to 4.99, "af_currency" to "USD")), af.last())

        submit("eventName" to "adJust", "eventToken" to "tok1", "logEvent" to "ignored", "revenue" to "4.99", "currency" to "USD", "lv" to "3")
        val ev = Adjust.tracked.last()
        assertEquals("tok1", ev.eventToken)
        // eventToken names the event, and revenue and currency set its revenue. currency and the
        // other keys become callback parameters; logEvent does not.
        assertEquals(mapOf("currency" to "USD", "lv" to "3"), ev.callbackParameters)
        assertEquals(4.99, ev.revenue!!, 0.0)
        assertEquals("USD", ev.currency)
        submit("eventName" to "adJust", "logEvent" to "fallback")
        // Without eventToken, logEvent is used as the token.
        assertEquals("fallback", Adjust.tracked.last().eventToken)
    }

    @Test
    fun topicsGoToPushService() {
        val topics = FirebaseMessaging.getInstance().topics
        submit("eventName" to "subscribeToTopic", "topic" to "news")
        // topics is the live set, so it follows each subscribe and unsubscribe.
        assertEquals(setOf("news"), topics)
        submit("eventName" to "unsubscribeFromTopic", "topic" to "news")
        assertEquals(emptySet<String>(), topics)
    }

    @Test
    fun roleAsksNotificationPermissionAndScoreOpensStore() {
        val app = shadowOf(activity.application)
        app.grantPermissions(POST_NOTIFICATIONS)
        submit("eventName" to "createRole", "roleId" to "r1")
        // With the permission already granted, createRole asks for nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        app.denyPermissions(POST_NOTIFICATIONS)
        submit("eventName" to "createRole", "roleId" to "r1")
        val req = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), req.requestedPermissions)
        // Once it is denied, createRole requests POST_NOTIFICATIONS with request code 100999.
        assertEquals(100999, req.requestCode)

        submit("eventName" to "score")
        // score opens the market details page for this package.
        assertEquals(Uri.parse("market://details?id=" + activity.packageName), shadowOf(activity).nextStartedActivity.data)
    }
}
