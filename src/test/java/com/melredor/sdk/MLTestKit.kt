/*
 * Shared setup for the MLSDK tests. startGame clears the MLSDK and ManLingSDK singletons, the
 * HWGame platform and the recorded AppsFlyer events. It then builds an activity and inits MLSDK
 * with params aimed at the server. It returns the activity and a Recorder of listener callbacks.
 * awaitKey waits until the SDK holds that server's public key.
 */
package com.melredor.sdk

import app.testkit.waitFor
import android.app.Activity
import backend.GameServer
import com.appsflyer.AppsFlyerLib
import com.manling.account.HWGame
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

const val KEY = "app-key-1"

/** The game's listener: keeps what the SDK hands it. */
class Recorder : MLSDKListener {
    /**
     * Thread-safe lists, since callbacks may come off the test thread while waitFor reads them.
     */
    val results = CopyOnWriteArrayList<Pair<Int, String?>>()
    val logins = CopyOnWriteArrayList<HashMap<*, *>>()
    var logouts = 0
    override fun onResult(code: Int, msg: String?) { results.add(code to msg) }
    override fun onLoginResult(map: HashMap<*, *>) { logins.add(map) }
    override fun onLogout() { logouts++ }
    fun codes() = results.map { it.first }
}

/** A fresh SDK pair, inited by the game with its activity, params (pointing at server) and listener. */
fun startGame(server: GameServer, extra: Map<String, String> = emptyMap()): Pair<Activity, Recorder> {
    for (c in listOf(MLSDK::class.java, ManLingSDK::class.java)) {
        // Nulling the static instance fields makes getInstance build fresh objects, so no state
        // carries over between tests.
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    HWGame.platform = ""
    AppsFlyerLib.getInstance().events.clear()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val rec = Recorder()
    val params = mapOf("Main_URL" to server.baseUrl, "App_ID" to "app1", "App_Key" to KEY,
        "google_product_id" to "p1,p2", "google_web_client_id" to "cid", "apkPure_AppId" to "apk1") + extra
    MLSDK.getInstance().init(activity, MLSDKParams(params), rec)
    return activity to rec
}

fun awaitKey(server: GameServer) = waitFor("public key") { MLSDK.getInstance().getPublicKey() == server.publicKey }
