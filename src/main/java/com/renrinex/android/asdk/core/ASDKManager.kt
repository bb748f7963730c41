/*
 * Keeps the host Application in a process-wide singleton and starts the SDK's parts once it is
 * set. Reading app before init throws UninitializedPropertyAccessException instead of giving null.
 * Calling init again replaces the stored application and runs every start step once more.
 */
package com.renrinex.android.asdk.core

import android.app.Application
import app.config.RainbowConfigManager
import app.pack.PackChannelApk
import app.report.DataReportApi
import app.report.SampledReportHandler
import app.task.TaskDispatcher
import app.webchannel.WebChannelPlugin
import com.tencent.qqlive.module.videoreport.inner.VideoReportInner

/**
 * The SDK's entry point: init(Application) starts it, and `app` (or getApp()) gives the host
 * application to every part afterwards.
 */
object ASDKManager {
    private var application: Application? = null

    /** Read as a property from Kotlin; the JVM getter is named app() so that getApp() stays free. */
    var app: Application
        @JvmName("app")
        get() = application
            ?: throw UninitializedPropertyAccessException("ASDKManager.init() has not been called")
        @JvmName("app")
        set(value) {
            application = value
        }

    @JvmStatic
    fun getApp(): Application = app

    /**
     * Sets the application and starts the parts nothing else starts: the apk channel reader, the
     * remote config fetch, the web channel plugin's config, the report api and the event-report
     * listener. The plugin's config may be downloaded, so it loads off the main thread.
     */
    @JvmStatic
    fun init(app: Application) {
        // Stored before the start calls, so anything they run can already read app.
        this.app = app
        PackChannelApk.init()
        RainbowConfigManager.initialize()
        // Posted to TaskDispatcher, so init returns before the plugin's config has loaded.
        TaskDispatcher.getInstance().post { WebChannelPlugin.loadConfig() }
        DataReportApi.init()
        VideoReportInner.getInstance().setReportEventListener(SampledReportHandler())
    }
}
