/*
 * Application entry point: stores itself in AppGlobals, sets up video playback and Umeng
 * pre-initialization, then fully starts Umeng and ads only when the stored privacy agreement is
 * true.
 */
package com.zentaro.jlb.app.base

import android.app.Application
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.VideoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class JinlebaoApplication : Application(), CoroutineScope by MainScope() {

    override fun onCreate() {
        super.onCreate()
        // Set first because AppGlobals.initUmeng and AdManager.init below read AppGlobals.app.
        AppGlobals.app = this
        //视频播放器
        VideoManager.init(this)
        //友盟预初始化
        UMConfigure.preInit(
            this,
            "YOUR_UMENG_APP_KEY",
            "Umeng"
        )
        // MainScope dispatches on the main thread, so this block runs after onCreate returns
        // rather than inside it.
        launch {
            var isAgree = AppSettingsManager.getAppAgreePrivacy(this@JinlebaoApplication)
            Log.d("aaa", "isAgree : $isAgree")
            if (isAgree) {
                //友盟初始化
                AppGlobals.initUmeng()
                //广告初始化
                AdManager.init(AppGlobals.app)
            }
        }
    }
}
