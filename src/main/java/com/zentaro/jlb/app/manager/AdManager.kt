/*
 * Starts the TTAdSdk ad SDK and, once that succeeds, the DJXSdk short-drama SDK, publishing
 * progress through djxReadyFlow. It also loads and shows rewarded video ads from three providers.
 * The readiness flow starts at REJECT and moves to LOADING when init runs. It ends at SUCCESS only
 * after both SDKs have started, or at ERROR if either start fails. When a reward is granted it is
 * reported to the server with ApiRepository.rewardAdd, and the coin value returned goes to the
 * caller inside RewardAdLoadState.Close. loadRewardAd needs init to have succeeded first, because
 * it checks the flag set in the start callback.
 */
package com.zentaro.jlb.app.manager

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import com.zentaro.jlb.app.RewardAdLoadState
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AdManager {

    private const val TAG = "AdManager"

    // 替换为真实 appId
    private const val APP_ID = "YOUR_APP_ID"

    // 替换为真实广告位 ID
    private const val BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID"

    /**
     * Set to true only in the TTAdSdk start success callback, so it stays false while the start is
     * pending or after it fails. loadRewardAd reads it through isSDKInitialized.
     */
    private var isInitialized = false // 防止重复初始化


    /**
     * Backing state for djxReadyFlow, exposed read-only as a StateFlow. REJECT means init has not
     * been called yet.
     */
    private val _djxReady = MutableStateFlow<AdState>(AdState.REJECT)
    val djxReadyFlow: StateFlow<AdState> = _djxReady


    /**
     * Returns early after a successful start. Otherwise it builds the config, initializes TTAdSdk
     * and starts it asynchronously, with DJX startup chained onto success.
     */
    fun init(context: Context) {
        if (isInitialized) {
            Log.d(TAG, "SDK already initialized")
            return
        }

        _djxReady.value = AdState.LOADING

        val config = TTAdConfig.Builder()
            .appId("5727765")
            .appName("金乐宝")
            .useMediation(true) // 重要：开启聚合模式（GroMore）
            .titleBarTheme(1)
            .allowShowNotify(true)
            .debug(true) // 上线前建议改为 false
            .directDownloadNetworkType(4)
            .supportMultiProcess(false) // 单进程模式，适合大多数应用
            .customController(object : TTCustomController() {
                // Supplies the privacy settings the SDK asks for through TTCustomController; a new
                // map is built on each call.
                override fun userPrivacyConfig(): Map<String, Any> {
                    val map = mutableMapOf<String, Any>()
                    map["installUninstallListen"] = "0"
                    return map
                }
            })
            .build()


        // The configuration is applied here, and start below reports its result through a callback
        // rather than a return value.
        TTAdSdk.init(context, config)

        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                Log.d("aaa", "广告加载成功")
                // The flag is set before DJX startup, so reward ads can load even if DJXSdk later
                // fails to start.
                isInitialized = true
                initDJXSDK(context)
            }

            override fun fail(code: Int, msg: String?) {
                // The flag stays false, so a later init call retries the whole startup.
                _djxReady.value = AdState.ERROR
            }
        })

    }


    /**
     * init calls this only after TTAdSdk has started, and the final state of the flow comes from
     * this listener's success flag.
     */
    fun initDJXSDK(context: Context) {
        DJXSdk.init(context, "SDK_Setting_5727765.json", DJXSdkConfig.Builder().build())
        DJXSdk.start(object : DJXSdk.StartListener {

            override fun onStartComplete(success: Boolean, msg: String?, error: DJXError?) {
                Log.d("aaa", "短剧初始化成功===$success, $msg, $error")
                if(success) {
                    _djxReady.value = AdState.SUCCESS
                } else {
                    _djxReady.value = AdState.ERROR
                }
            }
        })
    }


    // 可选：提供一个检查方法
    fun isSDKInitialized(): Boolean {
        return isInitialized
    }

    // 获取横幅广告位 ID
    fun getBannerAdUnitId(): String {
        return BANNER_AD_UNIT_ID
    }


    /**
     * Requests one rewarded video for adUnitId and shows it once it is cached. The callback gets
     * Success then Close, or Error. context must be an Activity for the show call.
     */
    fun loadRewardAd(
        context: Context,
        adUnitId: String,
        callback: (RewardAdLoadState) -> Unit
    ) {

        // Without a successful TTAdSdk start, the request is refused at once with an Error state.
        if (!isSDKInitialized()) {
            callback(RewardAdLoadState.Error("SDK未初始化"))
            return
        }
        try {
            Log.d("aaa","开始加载激励广告")

            val adSlot = AdSlot.Builder()
                .setCodeId(adUnitId) // 必须传入真实广告位 ID
                .setSupportDeepLink(true)
                .setOrientation(1) // 竖屏
                .setAdLoadType(TTAdLoadType.LOAD) // 或 TTAdLoadType.PRELOAD
                .build()

            val adNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(context)

            // Holds the coin value returned by the server. It stays "0" if no valid reward
            // arrives, the user id is missing or the report fails.
            var rewardCoin = "0"
            // A close while the reward is being reported waits for the server's answer.
            var rewardPending = false
            // Set by onAdClose, so the server callback knows the ad has already closed and that
            // the Close state is still owed.
            var closed = false

            adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                override fun onError(errorCode: Int, errorMsg: String?) {
                    Log.d("aaa","激励广告加载失败: code=$errorCode, message=$errorMsg")
                    callback(RewardAdLoadState.Error("加载失败: $errorMsg"))
                }

                // Nothing happens here; the ad is used only once the cached callback that carries
                // the ad object fires.
                override fun onRewardVideoAdLoad(rewardVideoAd: TTRewardVideoAd?) {
                    // 展示逻辑在 onRewardVideoCached 中处理
                }

                override fun onRewardVideoCached() {
                    Log.d("aaa","激励广告缓存成功")
                }

                // Only this overload receives the ad, so this is where Success is sent, the
                // listener is attached and the ad is shown.
                override fun onRewardVideoCached(rewardVideoAd: TTRewardVideoAd?) {
                    Log.d("aaa","激励广告缓存成功(带参数)")
                    if (rewardVideoAd != null) {
                        // 广告已缓存完毕，可立即展示
                        callback(RewardAdLoadState.Success)
                        // Success reaches the caller before the listener is set and before the ad
                        // is shown, so any Close always follows it.
                        rewardVideoAd.setRewardAdInteractionListener(object :TTRewardVideoAd.RewardAdInteractionListener{
                            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                                if(isRewardValid){
                                    // When no user id is available the reward is dropped without a
                                    // report, and the close then reports "0".
                                    val userId = UserManager.getUserIdSync(context)
                                    if (userId == null) {
                                        Log.d("aaa","userId为空")
                                        return
                                    }

                                    val params = mutableMapOf<String, Any>()
                                    params["adType"] = 2
                                    // The ECPM comes from the show info of the mediation manager,
                                    // with a fallback when that info is missing.
                                    params["ecpm"] = rewardVideoAd.mediationManager?.showEcpm?.ecpm ?: ""
                                    params["userId"] = userId
                                    // The source code depends on the winning network. sdkName
                                    // "gdt" gives 3, "ks" gives 2, and anything else, including a
                                    // missing name, gives 1. For example, sdkName "ks" sends
                                    // source 2.
                                    var source = 1
                                    if (rewardVideoAd.mediationManager?.showEcpm?.sdkName == "gdt") {
                                        source = 3
                                    } else {
                                        if (rewardVideoAd.mediationManager?.showEcpm?.sdkName == "ks") {
                                            source = 2
                                        }
                                    }
                                    params["source"] = source
                                    // Set just before the request, so if onAdClose runs before the
                                    // server answers it leaves the Close to the response handler.
                                    rewardPending = true
                                    ApiRepository.rewardAdd(params) { result ->
                                        when (result) {
                                            is ApiResult.Success -> {
                                                Log.d("aaa","发送ecpm : ${result.data}")
                                                rewardCoin = result.data
                                            }

                                            is ApiResult.Error -> {
                                                Log.d("aaa","发送ecpm失败 : ${result.message}")
                                            }
                                        }
                                        // Runs after both success and error, so a Close is still
                                        // sent after a failed report, carrying "0".
                                        rewardPending = false
                                        if (closed) callback(RewardAdLoadState.Close(rewardCoin))
                                    }
                                }
                            }

                            override fun onAdShow() {
                                // Logs which network won the show and its ECPM.
                                printShowInfo(rewardVideoAd.mediationManager)
                            }

                            override fun onAdVideoBarClick() {

                            }

                            // Together with the response handler, this sends one Close whether the
                            // close or the server's answer comes first.
                            override fun onAdClose() {
                                closed = true
                                if (!rewardPending) callback(RewardAdLoadState.Close(rewardCoin))
                            }

                            override fun onVideoComplete() {

                            }

                            override fun onVideoError() {

                            }

                            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, message: String?) {

                            }

                            override fun onSkippedVideo() {

                            }

                        })


                        // 展示广告
                        rewardVideoAd.showRewardVideoAd(context as Activity)
                    } else {
                        // A cached callback that delivers no ad is treated as a failed load.
                        callback(RewardAdLoadState.Error("广告为空"))
                    }
                }
            })

        } catch (e: Exception) {
            // Exceptions thrown from the setup and load calls in this block are reported to the
            // caller as Error.
            Log.d("aaa","加载激励广告异常", e)
            callback(RewardAdLoadState.Error("加载异常: ${e.message}"))
        }

    }

    /**
     * 读取当前展示广告的 ECPM 信息并记录日志。
     *
     * @param mediationManager 聚合管理器，可为空；为空或没有 ECPM 信息时直接返回。
     */
    fun printShowInfo(mediationManager: MediationBaseManager?) {
        if(mediationManager == null){
            return
        }
        val ecpmInfo = mediationManager.showEcpm
        if (ecpmInfo == null) {
            return
        }

        logEcpmInfo(ecpmInfo)
    }

    // 输出 ECPM 详细信息
    fun logEcpmInfo(ecpmInfo: MediationAdEcpmInfo){
        Log.d("aaa",
            "EcpmInfo: \n" +
                    "SdkName: ${ecpmInfo.sdkName},\n" +
                    "CustomSdkName: ${ecpmInfo.customSdkName},\n" +
                    "SlotId: ${ecpmInfo.slotId},\n" +
                    "Ecpm: ${ecpmInfo.ecpm},\n" +
                    "ReqBiddingType: ${ecpmInfo.reqBiddingType},\n" +
                    "ErrorMsg: ${ecpmInfo.errorMsg},\n" +
                    "RequestId: ${ecpmInfo.requestId},\n" +
                    "RitType: ${ecpmInfo.ritType},\n" +
                    "AbTestId: ${ecpmInfo.abTestId},\n" +
                    "ScenarioId: ${ecpmInfo.scenarioId},\n" +
                    "SegmentId: ${ecpmInfo.segmentId},\n" +
                    "Channel: ${ecpmInfo.channel},\n" +
                    "SubChannel: ${ecpmInfo.subChannel},\n" +
                    "customData: ${ecpmInfo.customData}"
        )
    }


    /**
     * Holds the ad between its creation and its load callback, because onADLoad needs it to call
     * showAD. It is cleared on close or error.
     */
    private var gdtRewardVideoAd: RewardVideoAD? = null

    /**
     * Loads and shows one rewarded video for a fixed slot. Unlike loadRewardAd, it does not check
     * isSDKInitialized and never sends Success, only Close or Error.
     */
    fun loadGdtRewardVideoAD(context: Context, callback: (RewardAdLoadState) -> Unit) {
        var rewardCoin = "0"
        var rewardPending = false
        var closed = false
        // Assigned before loadAD below, so the load callback can reach the ad through the field.
        gdtRewardVideoAd = RewardVideoAD(context, "7210348232818780", object :RewardVideoADListener{
            override fun onADLoad() {
                // The ad is shown as soon as loading finishes, without waiting for the video to
                // cache.
                gdtRewardVideoAd?.showAD()
            }

            override fun onVideoCached() {
            }

            override fun onADShow() {
            }

            override fun onADExpose() {
            }

            override fun onReward(data: MutableMap<String, Any>?) {
                Log.d("aaa","广告数据 ： ${data}")

                val userId = UserManager.getUserIdSync(context)
                if (userId == null) {
                    Log.d("aaa","userId为空")
                    return
                }

                val params = mutableMapOf<String, Any>()
                params["adType"] = 2

                // Uses the ad's eCPM, or 0 if the field has already been cleared.
                var ecpm = 0
                if (gdtRewardVideoAd != null) {
                    ecpm = gdtRewardVideoAd?.eCPM ?: 0
                }
                params["ecpm"] = ecpm

                params["userId"] = userId
                // The source is fixed at 3 here, matching the gdt case in loadRewardAd.
                params["source"] = 3

                // Uses the same pending-and-closed handshake as loadRewardAd, so the Close carries
                // the coin value from the server.
                rewardPending = true
                ApiRepository.rewardAdd(params) { result ->
                    when (result) {
                        is ApiResult.Success -> {
                            Log.d("aaa","发送ecpm : ${result.data}")
                            rewardCoin = result.data
                        }
                        is ApiResult.Error -> {
                            Log.d("aaa","发送ecpm失败 : ${result.message}")
                        }
                    }
                    rewardPending = false
                    if (closed) callback(RewardAdLoadState.Close(rewardCoin))
                }


            }

            override fun onADClick() {
            }

            override fun onVideoComplete() {
            }

            override fun onADClose() {
                // Clearing the field drops this manager's reference to the finished ad.
                gdtRewardVideoAd = null
                closed = true
                if (!rewardPending) callback(RewardAdLoadState.Close(rewardCoin))
            }

            override fun onError(adError: AdError?) {
                Log.d("aaa","gdt广告Error : ${adError?.errorCode}, ${adError?.errorMsg}")
                gdtRewardVideoAd = null
                // The SDK's error code and message go only to the log; the caller gets a fixed
                // message.
                callback(RewardAdLoadState.Error("广告加载失败"))

            }

        })

        gdtRewardVideoAd?.loadAD()


    }

    /**
     * Loads a rewarded video for a fixed scene id and shows the first ad. Results reach only the
     * log: nothing is passed back to the caller and no reward is reported.
     */
    fun loadKsRewardVideoAD(context: Context){
        val scene = KsScene.Builder(7639000033).build()
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, object :KsLoadManager.RewardVideoAdListener{
            override fun onError(code: Int, msg: String?) {
                Log.d("aaa","快手广告onError : ${code}, ${msg}")
            }

            override fun onRewardVideoResult(ads: MutableList<KsRewardVideoAd>?) {
            }

            override fun onRewardVideoAdLoad(ads: MutableList<KsRewardVideoAd>?) {
                Log.d("aaa","快手广告加载成功")
                // Gives up silently when the list is null or empty or the first ad is not enabled;
                // later ads in the list are not tried.
                if (ads == null || ads.size <= 0 || !ads.first().isAdEnable) return

                val videoConfig = KsVideoPlayConfig.Builder().showLandscape(false).build()


                // The cast requires context to be an Activity, and videoConfig asks for portrait
                // playback.
                ads.first().showRewardVideoAd(context as Activity, videoConfig)

            }

        })
    }


}
