/*
 * Holds the process-wide Application and runs third-party SDK setup: Umeng analytics, WeChat
 * sharing config, then AdManager.
 */
package com.zentaro.jlb.app.base

import android.app.Application
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.util.UtilApp

object AppGlobals {

    /**
     * Must be assigned before initUmeng or initSDK runs, since reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Application

    fun initUmeng() {
        UMConfigure.init(
            app,
            "YOUR_UMENG_APP_KEY",
            UtilApp.getChannel(app),
            UMConfigure.DEVICE_TYPE_PHONE, ""
        )
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
        PlatformConfig.setWXFileProvider("com.zentaro.jlb.app.fileprovider");
    }

    fun initSDK() {
        initUmeng()
        AdManager.init(AppGlobals.app)
    }
}
