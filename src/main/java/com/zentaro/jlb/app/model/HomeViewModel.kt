/*
 * Holds the home screen state: one ad slot filled by either an express banner or a feed ad, paged
 * drama lists and categories from the drama SDK, and an ad cooldown timer saved in
 * SharedPreferences. Banner and feed loading share one visibility flag, one loading guard and the
 * last code id and size, so a shown ad of either kind blocks both Once methods. Drama lists are
 * Compose state written inside SDK callbacks, and each list has its own loading flag to stop
 * overlapping requests. The cooldown is a set of StateFlows driven by a per-second countdown
 * coroutine that runs until targetEndAt, started by startCooldown or restoreCooldown.
 */
package com.zentaro.jlb.app.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.zentaro.jlb.app.common.AppSetting
import com.zentaro.jlb.app.manager.AppSettingsManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    /**
     * Shared by both ad kinds: set true when a banner loads or a feed ad renders, and cleared on
     * reload or on banner render failure.
     */
    private val _isBannerLoaded = MutableStateFlow(false)
    val isBannerLoaded: StateFlow<Boolean> = _isBannerLoaded

    /**
     * Last banner from loadBannerExpressAd; destroyed in reloadBanner and onCleared.
     */
    var bannerAd: TTNativeExpressAd? = null
        private set

    var feedAd: TTFeedAd? = null
        private set

    /**
     * Set when a request starts and cleared by the SDK callbacks; while it is true, the Once and
     * reload methods return at once, so repeated taps cannot start parallel requests.
     */
    private var isLoading: Boolean = false

    /**
     * Saved by the Once methods so that reloads, which only get a Context, can repeat the same
     * request; while lastCodeId is null, both internal loaders do nothing.
     */
    private var lastCodeId: String? = null
    private var lastW = 0f
    private var lastH = 0f

    /**
     * Set to 300 on feed render success, not to the height the render reports.
     */
    var feedAdHeight = 0f
        private set

    /**
     * Returns early while any ad is shown or pending, because the flag is shared with the feed
     * path.
     */
    fun loadBannerOnce(context: Context, codeId: String, w: Float, h: Float) {
        Log.d("aaa", "isBannerLoaded : ${isBannerLoaded}, isLoading : ${isLoading}, lastCodeId: ${lastCodeId}")
        if (_isBannerLoaded.value || isLoading) return // 已经加载过 已经加载了正在等待返回
        lastCodeId = codeId
        lastW = w
        lastH = h
        loadBannerInternal(context)
    }

    /**
     * If no Once call has stored a code id, this hides and destroys the banner but loads nothing,
     * and the slot stays hidden.
     */
    fun reloadBanner(context: Context) {
        if (isLoading) return
        // 立即隐藏当前条
        _isBannerLoaded.value = false
        // 释放旧实例
        try { bannerAd?.destroy() } catch (_: Throwable) {}
        bannerAd = null

        // 重新加载
        loadBannerInternal(context)
    }

    /**
     * Clears the same shared flag as the banner path, then repeats the feed request with the saved
     * code id and width.
     */
    fun reloadFeedAd(context: Context) {
        if (isLoading) return
        // 立即隐藏当前条
        _isBannerLoaded.value = false
        // 释放旧实例
        try { feedAd?.destroy() } catch (_: Throwable) {}
        feedAd = null

        // 重新加载
        loadFeedAd(context)
    }

    /**
     * The caller must already have checked isLoading; this sets the flag, and only onError or
     * onNativeExpressAdLoad clears it.
     */
    private fun loadBannerInternal(context: Context) {
        val codeId = lastCodeId ?: return
        val w = lastW
        val h = lastH
        isLoading = true
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .setExpressViewAcceptedSize(w, h)
            .build()

        Log.d("aaa", "loadBannerInternal ： $codeId, w : ${lastW}, h : ${lastH}")

        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                isLoading = false
                Log.d("aaa", "首页Banner请求失败，$code, $msg")
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd?>?) {
                Log.d("aaa", "onNativeExpressAdLoad")

                // Only the first ad is kept; a null or empty list leaves the slot hidden.
                bannerAd = ads?.firstOrNull()
                _isBannerLoaded.value = bannerAd  != null
                isLoading = false
                // A click triggers a reload, so a new banner replaces the one that was clicked.
                bannerAd?.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(
                        view: View?,
                        type: Int
                    ) {
                        Log.d("aaa", "点击广告了，重新请求banner")
                        reloadBanner(context)
                    }

                    override fun onAdShow(
                        view: View?,
                        type: Int
                    ) {

                    }

                    override fun onRenderFail(
                        view: View?,
                        msg: String?,
                        code: Int
                    ) {
                        Log.d("aaa", "首页Banner渲染失败，$msg, $code")
                        // Hides the slot but keeps bannerAd until the next reload or onCleared
                        // destroys it.
                        _isBannerLoaded.value = false

                    }

                    override fun onRenderSuccess(
                        view: View?,
                        width: Float,
                        height: Float
                    ) {
                        Log.d("aaa", "首页Banner渲染成功，$width, $height")
                    }

                })
            }

        })
    }

    /**
     * Shares lastCodeId and the size fields with the banner path, so the last Once call decides
     * what a reload requests.
     */
    fun loadFeedAdOnce(context: Context, codeId: String, w: Float, h: Float) {
        Log.d("aaa", "isBannerLoaded : ${isBannerLoaded}, isLoading : ${isLoading}, lastCodeId: ${lastCodeId}")
        if (_isBannerLoaded.value || isLoading) return // 已经加载过 已经加载了正在等待返回
        lastCodeId = codeId
        lastW = w
        lastH = h
        loadFeedAd(context)
    }

    /**
     * Only the width is used: the accepted image width is three times w and the height is 0, so w
     * = 120 asks for 360 × 0. The slot becomes visible only after an express render succeeds, not
     * on load.
     */
    private fun loadFeedAd(context: Context) {
        val codeId = lastCodeId ?: return
        val w = lastW
        isLoading = true
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .setImageAcceptedSize((w * 3).toInt(), 0)
            .build()

        TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(slot, object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, msg: String?) {
                isLoading = false
                Log.d("aaa", "首页Banner请求失败，$code, $msg")
            }

            override fun onFeedAdLoad(ads: List<TTFeedAd?>?) {
                // Releases the guard without touching visibility.
                if (ads.isNullOrEmpty()) {
                    isLoading = false
                    return
                }
                feedAd = ads[0]

                // Only express mediation ads are rendered. Other ads end loading with feedAd set
                // but the slot still hidden.
                if (feedAd?.mediationManager?.isExpress == true) {
                    feedAd?.setExpressRenderListener(object : MediationExpressRenderListener {
                        override fun onAdClick() {
                            Log.d("aaa", "点击信息流广告")
                            reloadFeedAd(context)
                        }

                        override fun onAdShow() {
                        }

                        override fun onRenderFail(
                            view: View?,
                            msg: String?,
                            code: Int
                        ) {
                            // Releases the guard and leaves visibility as it was.
                            isLoading = false
                        }

                        override fun onRenderSuccess(
                            view: View?,
                            width: Float,
                            height: Float,
                            isExpress: Boolean
                        ) {
                            _isBannerLoaded.value = feedAd != null
                            isLoading = false
                            Log.d("aaa", "信息流广告 ： $width, $height, $isExpress")
                            feedAdHeight = 300f
                        }
                    })

                    // isLoading stays true until one of the render callbacks above runs.
                    feedAd?.render()                            //调用feed广告render方法，进行渲染
                } else {
                    isLoading = false
                }
            }

        })
    }

    /**
     * Pages of the all-drama list joined together; allPage is the last page that loaded, not the
     * last one requested.
     */
    var allItems by mutableStateOf<List<DJXDrama>>(emptyList())
        private set
    var allPage by mutableStateOf(1)
        private set
    var allHasMore by mutableStateOf(true)
        private set
    /**
     * A page with fewer than 9 items ends paging.
     */
    private val allPageSize = 9
    /**
     * Makes the init call run once per ViewModel, even if its first request fails.
     */
    private var allInitialized = false
    private var allLoading = false

    /**
     * Holds only the current recommend page; each load replaces it.
     */
    var recItems by mutableStateOf<List<DJXDrama>>(emptyList())
        private set
    var recPage by mutableStateOf(1)
        private set
    var recTotal by mutableStateOf(0)
        private set
    /**
     * Page size that loadRecommendNextOrReset also uses to work out the page count.
     */
    private val recPageSize = 3
    private var recInitialized = false
    private var recLoading = false

    var categories by mutableStateOf<List<String>>(emptyList())
        private set
    private var categoriesLoading = false

    fun loadAllInitIfNeeded(djxReady: Boolean, asc: Boolean = false) {
        if (!djxReady || allInitialized) return
        allInitialized = true
        allPage = 1
        allItems = emptyList()
        allHasMore = true
        loadAllPage(djxReady, allPage, asc)
    }

    /**
     * Asks for allPage + 1; allPage only moves on success, so a failed page is asked for again on
     * the next call.
     */
    fun loadAllNext(djxReady: Boolean, asc: Boolean = false) {
        if (!djxReady || !allHasMore) return
        loadAllPage(djxReady, allPage + 1, asc)
    }

    /**
     * A call while a page is in flight is dropped, not queued.
     */
    private fun loadAllPage(djxReady: Boolean, page: Int, asc: Boolean) {
        if (!djxReady || allLoading) return
        allLoading = true
        DJXSdk.service()?.requestAllDrama(page, allPageSize, asc, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                val items = data.orEmpty()
                // Page 1 replaces the list and later pages append to it: pages of 9, 9 and 4 give
                // 22 items, and allHasMore turns false after the third.
                allItems = if (page == 1) items else allItems + items
                // A last page of exactly 9 keeps allHasMore true, so one more request is needed to
                // reach the end.
                allHasMore = items.size >= allPageSize

                allPage = page
                allLoading = false
                Log.d("aaa", "p1 : ${others?.total}")
            }
            override fun onError(error: DJXError) { allLoading = false }
        })
    }

    fun loadRecommendInitIfNeeded(djxReady: Boolean) {
        if (!djxReady || recInitialized) return
        recInitialized = true
        recPage = 1
        recItems = emptyList()
        loadRecommendPage(djxReady, recPage)
    }

    /**
     * maxPage is recTotal / 3 rounded up: a total of 10 gives 4 pages, and after page 4 the next
     * call wraps to page 1. A total of 0 gives maxPage 1, so page 1 is loaded again.
     */
    fun loadRecommendNextOrReset(djxReady: Boolean) {
        if (!djxReady) return
        val maxPage = if (recTotal > 0) ((recTotal + recPageSize - 1) / recPageSize) else 1
        val nextPage = if (recPage < maxPage) recPage + 1 else 1
        loadRecommendPage(djxReady, nextPage)
    }

    private fun loadRecommendPage(djxReady: Boolean, page: Int) {
        if (!djxReady || recLoading) return
        recLoading = true
        DJXSdk.service()?.requestAllDramaByRecommend(page, recPageSize, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                recItems = data.orEmpty()
                recTotal = others?.total ?: 0
                recPage = page
                recLoading = false
            }
            override fun onError(error: DJXError) { recLoading = false }
        })
    }

    /**
     * Runs only while categories is empty, so an empty result lets a later call ask again.
     */
    fun loadDramaCategoryList() {
        if (categoriesLoading || categories.isNotEmpty()) return
        categoriesLoading = true
        DJXSdk.service()?.requestDramaCategoryList(object : IDJXService.IDJXCallback<List<String>> {
            override fun onSuccess(data: List<String>?, others: DJXOthers?) {
                categories = data.orEmpty()
                categoriesLoading = false
            }
            override fun onError(error: DJXError) { categoriesLoading = false }
        })
    }

    /** 冷却/计数（SP 持久化） */
    private val _cooldownMs = MutableStateFlow(0L)
    /**
     * Milliseconds left, updated each second by the countdown loop.
     */
    val cooldownMs: StateFlow<Long> = _cooldownMs
    private val _cooldownTotalMs = MutableStateFlow(60_000L)
    val cooldownTotalMs: StateFlow<Long> = _cooldownTotalMs
    /**
     * Both flows start eagerly in viewModelScope, so they have values before anyone collects them.
     */
    val isCoolingDown: StateFlow<Boolean> =
        _cooldownMs.map { it > 0L }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Remaining time divided by the total, with the remaining time clamped to the total: 30 000 of
     * 60 000 gives 0.5; it is 0 when either value is 0 or less.
     */
    val cooldownProgress: StateFlow<Float> =
        combine(_cooldownMs, _cooldownTotalMs) { rem, total ->
            if (rem <= 0L || total <= 0L) 0f else (rem.coerceIn(0L, total).toFloat() / total.toFloat())
        }.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    // 冷却倒计时任务
    private var cooldownJob: Job? = null

    /**
     * Keys under which the cooldown end time, its total and the count of started cooldowns are
     * kept across process restarts.
     */
    private val prefsName = "home_vm_prefs"
    private val keyResetIntervalMs = "cooldown_reset_interval_ms"
    private val keyLastResetAt = "cooldown_last_reset_at"
    private val keyCount = "ad_count_today"
    private val keyCooldownEnd = "cooldown_end_at"
    private val keyCooldownTotal = "cooldown_total_ms"
    /**
     * Used when setCooldownResetInterval has not stored an interval; AppSetting.resetTime is in
     * seconds.
     */
    private val defaultResetIntervalMs = AppSetting.resetTime * 1000L
    /**
     * Wall-clock end time in ms that the countdown loop reads; 0 when there is no cooldown.
     */
    private var targetEndAt = 0L

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * The first call only records the time. Later, once the interval has passed since the last
     * reset, the count goes back to 0 and the timer restarts; with a 3 600 000 ms interval, a call
     * an hour after the last reset clears the count.
     */
    private fun ensureIntervalReset(p: SharedPreferences) {
        val now = System.currentTimeMillis()
        val interval = p.getLong(keyResetIntervalMs, defaultResetIntervalMs)
        val last = p.getLong(keyLastResetAt, 0L)
        if (last == 0L) {
            p.edit().putLong(keyLastResetAt, now).apply()
        } else if (now - last >= interval) {
            p.edit().putInt(keyCount, 0).putLong(keyLastResetAt, now).apply()
        }
    }

    /**
     * Takes effect at the next ensureIntervalReset, which happens on restore or start.
     */
    fun setCooldownResetInterval(context: Context) {
        val p = getPrefs(context)
        p.edit().putLong(keyResetIntervalMs, AppSettingsManager.getResetTime(context) * 1000L).apply()
    }

    /**
     * Works out the remaining time from the saved end time so a cooldown carries on after a
     * restart; if it has run out, it clears the in-memory state and stops any loop.
     */
    fun restoreCooldown(context: Context) {
        val p = getPrefs(context)
        ensureIntervalReset(p)
        val end = p.getLong(keyCooldownEnd, 0L)
        val total = p.getLong(keyCooldownTotal, 60_000L)
        val rem = (end - System.currentTimeMillis()).coerceAtLeast(0L)
        if (rem > 0) {
            _cooldownTotalMs.value = total
            targetEndAt = end
            startCountdown()
        } else {
            _cooldownMs.value = 0L
            targetEndAt = 0L
            cooldownJob?.cancel()
        }
    }

    /**
     * The duration grows in steps: initialTime s × 1000 × (count / step + 1). With an initialTime
     * of 30 and a step of 3, counts 0–2 give 30 s and counts 3–5 give 60 s. The count used is the
     * value before this call adds one.
     */
    fun startCooldown(context: Context) {
        val p = getPrefs(context)
        ensureIntervalReset(p)
        val cnt = p.getInt(keyCount, 0)
        val tier = cnt / AppSettingsManager.getStep(context)
        val durationMs = AppSettingsManager.getInitialTime(context) * 1000L * (tier + 1)

        val now = System.currentTimeMillis()
        val end = now + durationMs

        // The end time and total are saved before the loop starts, so restoreCooldown can pick
        // them up.
        p.edit()
            .putInt(keyCount, cnt + 1)
            .putLong(keyCooldownTotal, durationMs)
            .putLong(keyCooldownEnd, end)
            .apply()

        _cooldownTotalMs.value = durationMs
        targetEndAt = end
        startCountdown()
    }

    // 每秒刷新剩余冷却时间，直到结束
    private fun startCountdown() {
        // Cancelling first leaves only one loop writing _cooldownMs.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            while (true) {
                // Worked out from the clock on each tick instead of counted down, so delay drift
                // does not add up and a paused process catches up on the next tick.
                val rem = (targetEndAt - System.currentTimeMillis()).coerceAtLeast(0L)
                _cooldownMs.value = rem
                if (rem <= 0L) break
                delay(1000L)
            }
            // Sets 0 once the loop ends.
            _cooldownMs.value = 0L
        }
    }

    // 取消冷却并回退一次计数
    fun cancelCooldown(context: Context) {
        // The in-memory total is kept, but progress still shows 0 because the remaining time is 0;
        // the saved end and total are set to 0 so restoreCooldown finds no cooldown, and the count
        // never goes below 0.
        cooldownJob?.cancel()
        _cooldownMs.value = 0L
        targetEndAt = 0L

        val p = getPrefs(context)
        val cnt = p.getInt(keyCount, 0)
        val newCnt = if (cnt > 0) cnt - 1 else 0

        p.edit()
            .putInt(keyCount, newCnt)
            .putLong(keyCooldownEnd, 0L)
            .putLong(keyCooldownTotal, 0L)
            .apply()
    }

    // 释放广告
    override fun onCleared() {
        // The countdown job runs in viewModelScope, which is cancelled when the ViewModel is
        // cleared; only the ads are destroyed here.
        bannerAd?.destroy()
        feedAd?.destroy()
    }
}
