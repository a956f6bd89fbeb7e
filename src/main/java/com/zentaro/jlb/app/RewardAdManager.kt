/*
 * Loads and shows the ad SDK's rewarded video ads through two stateless companion functions that
 * report results by callback rather than by return value. loadRewardAd checks that the SDK is
 * ready, builds an AdSlot for the given unit and reports either Success with the loaded
 * TTRewardVideoAd or an Error with a null ad. The caller then passes that ad to showRewardAd with
 * an Activity. showRewardAd attaches an interaction listener before starting playback and turns
 * verify, skip and error events into a Boolean plus a message. No ad or state is kept between the
 * two calls.
 */
package com.zentaro.jlb.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.manager.UserManager

class RewardAdManager {
    companion object {
        private const val TAG = "RewardAdManager"

        /**
         * Default unit ID, used when loadRewardAd is called without adUnitId.
         */
        private const val REWARD_AD_UNIT_ID = "YOUR_REWARD_AD_UNIT_ID"
        /**
         * 加载激励视频广告
         */
        fun loadRewardAd(
            context: Context,
            adUnitId: String = REWARD_AD_UNIT_ID,
            callback: (RewardAdLoadState, TTRewardVideoAd?) -> Unit
        ) {
            // Returning early keeps createAdNative from running before the SDK is set up; the
            // caller gets Error("SDK未初始化") and a null ad at once, on the calling thread.
            if (!AdManager.isSDKInitialized()) {
                callback(RewardAdLoadState.Error("SDK未初始化"), null)
                return
            }

            try {
                Log.d(TAG, "开始加载激励广告")

                // The slot asks for a reward named 金币 with amount 10. When getUserIdSync returns
                // null, the ?.toString() passes a null user ID. A throw while building the loader
                // or slot is caught below and still ends in a callback.
                val adNative = TTAdSdk.getAdManager().createAdNative(context)

                // 设置激励广告参数
                val adSlot = AdSlot.Builder()
                    .setCodeId(adUnitId)                    // 广告位ID
                    .setSupportDeepLink(true)               // 支持深链接
                    .setRewardName("金币")                   // 奖励名称
                    .setRewardAmount(10)                     // 奖励数量
                    .setUserID(UserManager.getUserIdSync(context)?.toString()) // 用户ID
                    .setOrientation(1)                       // 视频方向
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build()

                // 加载激励视频广告
                adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        Log.e(TAG, "激励广告加载失败: code=$code, message=$message")
                        callback(RewardAdLoadState.Error("加载失败: $message"), null)
                    }

                    // Cache events are only logged and never reach the callback, so callers learn
                    // only whether loading succeeded or failed.
                    override fun onRewardVideoCached() {
                        Log.d(TAG, "激励广告缓存成功")
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                        Log.d(TAG, "激励广告缓存成功(带参数)")
                    }

                    // Success is reported only with a non-null ad, so callers can rely on the ad
                    // being present whenever the state is Success.
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                        if (ad != null) {
                            Log.d(TAG, "激励广告加载成功")
                            callback(RewardAdLoadState.Success, ad)
                        } else {
                            Log.e(TAG, "激励广告加载成功但广告为空")
                            callback(RewardAdLoadState.Error("广告为空"), null)
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "加载激励广告异常", e)
                callback(RewardAdLoadState.Error("加载异常: ${e.message}"), null)
            }
        }

        /**
         * 展示激励视频广告
         */
        fun showRewardAd(
            activity: Activity,
            rewardAd: TTRewardVideoAd,
            onRewardEarned: (Boolean, String) -> Unit  // 是否获得奖励，奖励信息
        ) {
            try {
                Log.d(TAG, "开始展示激励广告")

                // 设置广告交互监听
                rewardAd.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                        Log.d(TAG, "激励广告展示")
                    }

                    override fun onAdVideoBarClick() {
                        Log.d(TAG, "激励广告视频条点击")
                    }

                    // Closing is only logged. If the ad closes without a verify, skip or error
                    // event, onRewardEarned is not called.
                    override fun onAdClose() {
                        Log.d(TAG, "激励广告关闭")
                    }

                    override fun onVideoComplete() {
                        Log.d(TAG, "激励广告视频播放完成")
                    }

                    // A playback error is reported as not earned, with a fixed message.
                    override fun onVideoError() {
                        Log.e(TAG, "激励广告视频播放错误")
                        onRewardEarned(false, "视频播放错误")
                    }

                    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                    }

                    override fun onRewardVerify(
                        rewardVerify: Boolean,
                        rewardAmount: Int,
                        rewardName: String?,
                        errorCode: Int,
                        errorMsg: String?
                    ) {
                        // The verify result decides the outcome. When true, the message is built
                        // from the amount and name; for example, 10 and 金币 give "获得 10 金币". When
                        // false, the SDK's errorMsg is passed along.
                        Log.d(TAG, "激励广告奖励验证: verify=$rewardVerify, amount=$rewardAmount, name=$rewardName")

                        if (rewardVerify) {
                            onRewardEarned(true, "获得 $rewardAmount $rewardName")
                        } else {
                            onRewardEarned(false, "奖励验证失败: $errorMsg")
                        }
                    }

                    // A skipped video is reported as not earned.
                    override fun onSkippedVideo() {
                        Log.d(TAG, "激励广告视频跳过")
                        onRewardEarned(false, "视频未看完，无法获得奖励")
                    }
                })

                // 展示广告
                rewardAd.showRewardVideoAd(activity)
            } catch (e: Exception) {
                // An exception while attaching the listener or starting playback is reported as
                // (false, "展示异常: …").
                Log.e(TAG, "展示激励广告异常", e)
                onRewardEarned(false, "展示异常: ${e.message}")
            }
        }
    }
}
