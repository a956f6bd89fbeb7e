/*
 * Backs a profile screen with three pieces of Compose state: a banner express ad from TTAdSdk, a
 * share flag fetched once from the API, and user info collected from a flow. loadBannerOnce saves
 * the slot id and size and starts a load. The load callback keeps the first ad, bumps a version
 * counter, renders the ad and attaches click and dislike handlers. A click calls reloadBanner,
 * which destroys the old ad and loads again with the saved parameters. The share flag picks a long
 * or a short function list, and the ad is destroyed when the ViewModel is cleared.
 */
package com.zentaro.jlb.app.model

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.NoAccounts
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.zentaro.jlb.app.FunctionItem
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.util.UtilApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ProfileViewModel : ViewModel() {

    private val isBannerLoadedState = mutableStateOf(false)
    val isBannerLoaded: Boolean
        get() = isBannerLoadedState.value

    /**
     * A plain flag, not Compose state, that blocks overlapping loads; it is set before each
     * request and cleared in both load callbacks.
     */
    private var isLoading = false
    private var bannerAd: TTNativeExpressAd? = null

    // 每次加载到新的 banner 时递增
    private val bannerVersionState = mutableStateOf(0)
    /**
     * The public setter lets callers overwrite the counter. A view keyed on it rebuilds per ad: 0
     * before any ad, 1 after the first, 2 after a click-triggered reload.
     */
    var bannerVersion: Int
        get() = bannerVersionState.value
        set(value) {
            bannerVersionState.value = value
        }

    /**
     * These are saved so reloadBanner can repeat the request without arguments. A null codeId
     * makes loadBannerInternal return without loading.
     */
    private var lastCodeId: String? = null
    private var lastW = 0f
    private var lastH = 0f

    // share 页面更新
    private val showShareState = mutableStateOf(false)
    val showShare: Boolean
        get() = showShareState.value
    /**
     * Set before the request is sent, so a failed request is never retried for this ViewModel.
     */
    private var shareStatusRequested = false

    // 用户信息更新
    private val userInfoState = mutableStateOf<UserResult?>(null)
    val userInfo: UserResult?
        get() = userInfoState.value

    private var userInfoJob: Job? = null


    fun subscribeUserInfo(context: Context) {
        // A non-null job means collection is already running; it runs in viewModelScope and stops
        // when the ViewModel is cleared.
        if (userInfoJob != null) return
        userInfoJob = UserManager.userInfoFlow(context)
            .onEach { info ->
                userInfoState.value = info
            }
            .launchIn(viewModelScope)
    }

    fun loadBannerOnce(
        context: Context,
        codeId: String,
        w: Float,
        h: Float
    ) {
        // Once an ad is shown or a load is running, later calls are ignored, including calls with
        // a different codeId or size, and the saved parameters stay as they were.
        if (isBannerLoaded || isLoading) return
        lastCodeId = codeId
        lastW = w
        lastH = h
        loadBannerInternal(context)
    }

    // 被点击一次后调用：主动清空旧 ad，然后立刻重新 load 一个新的
    fun reloadBanner(context: Context) {
        if (isLoading) return

        // 先立刻回到“未加载”状态
        isBannerLoadedState.value = false

        try {
            // Wrapped so that an exception from the SDK's destroy cannot stop the reload that
            // follows.
            bannerAd?.destroy()
        } catch (_: Throwable) {
        }
        bannerAd = null

        loadBannerInternal(context)
    }

    private fun loadBannerInternal(context: Context) {
        // If loadBannerOnce was never called, nothing happens and isLoading stays false.
        val codeId = lastCodeId ?: return
        val w = lastW
        val h = lastH

        isLoading = true

        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setExpressViewAcceptedSize(w, h)
            .build()

        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onNativeExpressAdLoad(list: MutableList<TTNativeExpressAd>?) {
                // Only the first ad is used; a null or empty list leaves the loaded flag false and
                // bannerAd null.
                bannerAd = list?.firstOrNull()
                isBannerLoadedState.value = bannerAd != null

                isLoading = false

                if (bannerAd != null) {
                    // Bumped only when an ad arrived, so a failed or empty load does not force a
                    // view rebuild.
                    bannerVersionState.value = bannerVersionState.value + 1

                    // 尝试触发渲染
                    try {
                        bannerAd?.render()
                    } catch (_: Throwable) {
                    }
                }

                // A click calls reloadBanner, which does nothing if another load is already
                // running.
                bannerAd?.setExpressInteractionListener(object :
                    TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(view: View?, type: Int) {
                        Log.d("aaa", "banner clicked, reload")
                        // 点击后重新 load
                        reloadBanner(context)
                    }

                    override fun onAdShow(view: View?, type: Int) {}
                    override fun onRenderSuccess(view: View?, width: Float, height: Float) {}
                    override fun onRenderFail(view: View?, msg: String?, code: Int) {}
                })

                // Precondition: the context passed in must be an Activity, or this cast throws.
                bannerAd?.setDislikeCallback(
                    context as Activity,
                    object : TTAdDislike.DislikeInteractionCallback {
                        override fun onSelected(
                            position: Int,
                            value: String?,
                            enforce: Boolean
                        ) {
                            // Dismissing the ad does not start a new load. Because the loaded flag
                            // is false again, a later loadBannerOnce call will load afresh.
                            isBannerLoadedState.value = false
                            bannerAd?.destroy()
                            bannerAd = null
                        }

                        override fun onCancel() {}
                        override fun onShow() {}
                    })
            }

            override fun onError(code: Int, msg: String?) {
                // Only the in-flight guard is cleared. After a failed first load, isBannerLoaded
                // stays false, so loadBannerOnce may retry.
                isLoading = false
            }
        })
    }

    fun getBannerAd(): TTNativeExpressAd? = bannerAd

    // 释放广告
    override fun onCleared() {
        bannerAd?.destroy()
    }


    // 申请分享权限返回
    fun requestShareStatus(context: Context) {
        if (!shareStatusRequested) {
            shareStatusRequested = true
            // LinkedHashMap keeps the parameters in insertion order: channel first, then version.
            val requestParameters: MutableMap<String, String> = LinkedHashMap<String, String>()
            requestParameters["channel"] = UtilApp.getChannel(context)
            requestParameters["version"] = UtilApp.getVersionName(context)
            ApiRepository.shareStatus(requestParameters) { result ->
                when (result) {
                    is ApiResult.Success -> {
                        // Only a Success result changes the flag; any other result leaves it
                        // false.
                        showShareState.value = result.data
                    }

                    else -> {

                    }
                }
            }
        }
    }


    /**
     * 返回需要显示的内容列表
     */
    fun getFunctionItems(context: Context): List<FunctionItem> {

        // Each let yields null when UserManager has no user info, and listOfNotNull drops that
        // null. With the share flag on, the list has 10 items with user info or 9 without. With it
        // off, it has 6 or 5.
        if (showShareState.value) {
            return listOfNotNull(
                FunctionItem("观看记录", Icons.Filled.History),
                FunctionItem("我的团队", Icons.Filled.Group),
                FunctionItem("排行榜", Icons.Filled.Leaderboard),
                FunctionItem("奖励明细", Icons.Filled.Receipt),
                FunctionItem("分润规则", Icons.Filled.Rule),
                FunctionItem("联系方式", Icons.Filled.ContactPhone),
                FunctionItem("分佣明细", Icons.Filled.MonetizationOn),
                FunctionItem("推广邀请", Icons.Filled.Share),
                UserManager.getUserInfoSync(context)?.let {
                    FunctionItem("账号注销", Icons.Filled.NoAccounts)
                },
                FunctionItem("关于我们", Icons.Filled.Info)
            )
        }
        return listOfNotNull(
            FunctionItem("观看记录", Icons.Filled.History),
            FunctionItem("奖励明细", Icons.Filled.Receipt),
            FunctionItem("联系方式", Icons.Filled.ContactPhone),
            FunctionItem("推广邀请", Icons.Filled.Share),
            UserManager.getUserInfoSync(context)?.let {
                FunctionItem("账号注销", Icons.Filled.NoAccounts)
            },
            FunctionItem("关于我们", Icons.Filled.Info)
        )

    }
}
