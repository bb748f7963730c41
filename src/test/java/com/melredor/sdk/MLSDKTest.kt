/*
 * Tests MLSDK and ManLingSDK setup and account flows against a local GameServer. Init parses
 * params and reports to /v2/App/Init with the advertising id, and login waits for the server's
 * public key. Also covered are login failures and logout, dialogs from init and sign-in answers,
 * the init-error toast, the splash fade and the app name. Each test begins with startGame, which
 * resets both singletons.
 */
package com.melredor.sdk

import app.testkit.waitFor
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import backend.GameServer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.manling.account.HWGame
import com.manling.account.SignUpActivity
import com.manling.u8sdk.manlingsdk.ApkPurePay
import com.melredor.RealNameActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MLSDKTest {
    private val server = GameServer(KEY).start()

    @After
    fun stop() = server.stop()

    @Test
    fun initParsesParamsStoresAdIdAndReportsInit() {
        // a login an earlier run left waiting for the key
        RuntimeEnvironment.getApplication().getSharedPreferences("MLSDK", 0).edit().putString("InitFail", "true").commit()
        // google_subproduct_id fills skuSubListProduct. The p1,p2 that startGame passes as
        // google_product_id is split on commas into skuListProduct.
        val (activity, rec) = startGame(server, mapOf("google_subproduct_id" to "s1"))
        assertEquals(listOf(1 to "init success"), rec.results)
        // The sku lists are private fields, so they are read by reflection from the ManLingSDK
        // instance.
        val skus = { n: String -> ManLingSDK::class.java.getDeclaredField(n).apply { isAccessible = true }.get(ManLingSDK.getInstance()) }
        assertEquals(listOf("p1", "p2"), skus("skuListProduct"))
        assertEquals(listOf("s1"), skus("skuSubListProduct"))
        assertEquals("cid", HWGame.clientId)
        assertEquals("apk1", ApkPurePay.getInstance().appId)
        awaitKey(server)
        // The InitFail flag left by an earlier run yields no login when the key arrives.
        assertTrue(rec.logins.isEmpty())
        val adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).id
        assertEquals(adId, MLSDK.getInstance().getCache("AdVertisingID"))
        val init = server.received("/v2/App/Init").single()
        assertTrue(init.signOk)
        assertEquals(adId, init.params["advertisingId"])
    }

    @Test
    fun loginWaitsForTheKeyThenLogsInOnceAndLogsOut() {
        val (_, rec) = startGame(server)
        ManLingSDK.getInstance().login()
        // Before the key is in, login sets InitFail to "true" and reports no code 4.
        assertEquals("true", MLSDK.getInstance().getCache("InitFail"))
        assertFalse(4 in rec.codes())
        // When the key arrives, the held login runs with no further call and reports 4 after
        // init's 1.
        waitFor("login by itself") { rec.logins.size == 1 }
        assertEquals(listOf(1, 4), rec.codes())
        assertEquals(MLSDK.getInstance().getUToken(), rec.logins[0]["userId"])
        ManLingSDK.getInstance().login()
        // A second login while logged in adds no login result.
        assertEquals(1, rec.logins.size)
        ManLingSDK.getInstance().logout()
        // Logout hands HWGame the platform type; an empty platform gives "manling".
        assertEquals("manling", HWGame.lastLogoutType)
        assertEquals(1, rec.logouts)
    }

    @Test
    fun loginFailuresAndLogoutBeforeLogin() {
        val (activity, rec) = startGame(server)
        awaitKey(server)
        ManLingSDK.getInstance().logout()
        // Logout before any login does nothing: HWGame gets no logout and onLogout is not called.
        assertNull(HWGame.lastLogoutType)
        assertEquals(0, rec.logouts)
        HWGame.failNextLogin("2", "busy")
        ManLingSDK.getInstance().login()
        HWGame.failNextLogin("-1", "denied")
        ManLingSDK.getInstance().login()
        // A failure with code "2" reports nothing, while "-1" reports 5 with the message.
        assertEquals(listOf(1 to "init success", 5 to "login fail denied"), rec.results)
        HWGame.platform = "google"
        ManLingSDK.getInstance().login()
        ManLingSDK.getInstance().logout()
        assertEquals("google", HWGame.lastLogoutType)

        // loginResponse stores the refresh token in AccountMsg and hands the user id to
        // ApkPurePay.
        ManLingSDK.getInstance().loginResponse("""{"refreshToken":"r1","userId":"u1"}""")
        assertEquals("r1", activity.getSharedPreferences("AccountMsg", Context.MODE_PRIVATE).getString("refreshToken", null))
        assertEquals("u1", ApkPurePay.getInstance().loginUid)
    }

    private fun click(d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click posted before the test checks the dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds the latest shown AlertDialog whose message or title equals text; last throws if none
     * matches.
     */
    private fun dialog(text: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { shadowOf(it).message?.toString() == text || shadowOf(it).title?.toString() == text }

    @Test
    fun serverAndSignInAnswersOpenTheSdkDialogs() {
        server.initExtras["notice"] = "Server notice"
        server.initExtras["alert"] = mapOf("title" to "Update", "message" to "New version", "button" to "OK", "exit" to false)
        // The init answer carries a notice, an update alert with exit false and realName 1.
        server.initExtras["realName"] = 1
        val (activity, _) = startGame(server)
        awaitKey(server)
        val alert = dialog("Update")
        assertEquals("New version", shadowOf(alert).message)
        click(alert)
        assertFalse(alert.isShowing)
        // With exit false, dismissing the update alert leaves the game activity running.
        assertFalse(activity.isFinishing)
        val notice = dialog("Server notice")
        click(notice)
        assertFalse(notice.isShowing)

        HWGame.platform = "guest"
        ManLingSDK.getInstance().login()
        // A guest login asks to bind the account, and its button opens SignUpActivity with
        // fromType BindUser.
        click(dialog("Bind your guest account to keep your progress."))
        val bind = shadowOf(activity).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, bind.component!!.className)
        assertEquals("BindUser", bind.getStringExtra("fromType"))
        ManLingSDK.getInstance().logout()
        HWGame.platform = ""
        ManLingSDK.getInstance().login()
        // With realName 1 and an empty platform, login asks for real-name verification, and its
        // button opens RealNameActivity.
        click(dialog("Please complete real-name verification."))
        assertEquals(RealNameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun initErrorShowsAToastAndLoginWaits() {
        server.initError = "maintenance"
        val (_, rec) = startGame(server)
        ManLingSDK.getInstance().login()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "init fail: maintenance" }
        // The init error message appears as a toast, and the held login never reports code 4.
        assertEquals(listOf(1), rec.codes())
    }

    @Test
    fun splashFadesTheLogoInThenTriesTheGameActivity() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).create()
        val splash = controller.get()
        val img = splash.findViewById<ImageView>(splash.resources.getIdentifier("ml_splash_img", "id", splash.packageName))
        val fade = img.animation as AlphaAnimation
        // The fade lasts 2000 ms, so idling 2500 ms lets it end.
        assertEquals(2000, fade.duration)
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(fade.hasEnded())
        // Once the fade ends here, no activity has started and the splash stays open.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // A host layout without the ml_splash_img id: the first child of ml_splash_layout fades in.
        val bare = Robolectric.buildActivity(SplashWithoutImgId::class.java).create().get()
        val layout = bare.findViewById<ViewGroup>(bare.resources.getIdentifier("ml_splash_layout", "id", bare.packageName))
        assertEquals(2000, (layout.getChildAt(0) as ImageView).animation.duration)
    }

    @Test
    fun appNameIsTheLabelAndNoParamsNoAppToken() {
        val (activity, _) = startGame(server)
        // Null params give an empty app token.
        assertEquals("", ManLingSDK.getInstance().getAppToken(null))
        assertEquals(activity.applicationInfo.loadLabel(activity.packageManager).toString(), ManLingSDK.getAppName(activity))
    }
}

/** A splash whose app resources have no ml_splash_img id. */
class SplashWithoutImgId : SplashActivity() {
    /**
     * Lazy because super.getResources needs the activity's base context, which is attached only
     * after construction.
     */
    private val res by lazy {
        val base = super.getResources()
        // Same assets, metrics and configuration, but ml_splash_img answers 0, meaning not found;
        // every other lookup goes to the real resources.
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (name == "ml_splash_img") 0 else base.getIdentifier(name, defType, defPackage)
        }
    }

    override fun getResources(): Resources = res
}
