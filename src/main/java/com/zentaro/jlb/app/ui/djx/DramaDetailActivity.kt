/*
 * Shows one drama in the drama SDK's detail widget, starting at the episode index passed in the
 * intent, and pays for locked episodes with rewarded video ads. The unlock listener confirms an ad
 * unlock at once. For each unlock it loads and shows a rewarded ad, reports a valid reward to the
 * drama SDK and then to the server through ApiRepository.rewardAdd, and stores the returned amount
 * in rewardAmountText for tryShowRewardDialog. The dialog is tried only after both the ad close
 * and the server answer have happened. Every episode page change is also written to the local
 * drama table. initAd must run before any unlock, because showCustomAd reads adNativeLoader and
 * adSlot.
 */
package com.zentaro.jlb.app.ui.djx

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.db.bean.DBDramaVO
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.launch
import java.util.Locale

class DramaDetailActivity : FragmentActivity() {

    /**
     * Created at the end of onCreate and destroyed in onDestroy; its fragment is what fills
     * fl_container.
     */
    private var dpWidget: IDJXWidget? = null
    private var flLayout: FrameLayout? = null

    /**
     * Holds at most one live dialog, because showRewardDialog dismisses the previous one before
     * replacing it.
     */
    private var rewardDialog: Dialog? = null

    /**
     * Assigned only in initAd. Reading it earlier throws UninitializedPropertyAccessException,
     * which is why onCreate calls initAd before building the unlock config.
     */
    private lateinit var adNativeLoader: TTAdNative
    private lateinit var adSlot: AdSlot
    /**
     * Reset to "0" at the start of every ad and overwritten by the server's reply.
     * tryShowRewardDialog parses it, so "0" or non-numeric text means no dialog.
     */
    var rewardAmountText: String = "0"
    //是否触发奖励
    private var adRewardVerify : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while episodes play; onDestroy clears the flag again.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_drama_details)
        flLayout = findViewById(R.id.fl_container)

        Log.d("aaa", "DramaDetailActivity onCreate")
        // A missing extra falls back to drama id 0 and episode index 1.
        val dramaId = intent?.getLongExtra("id", 0L) ?: 0L
        val index = intent?.getIntExtra("index", 1) ?: 1
        val currentDramaKey = "DJX_Detail_${dramaId}_${index}"

        // Must come before the config below, whose showCustomAd uses the loader and slot built
        // here.
        initAd()

        //设置短剧详情配置信息
        val dConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_SPECIFIC,
            20, object : IDJXDramaUnlockListener {
                // Only logs; the error status and map are not acted on.
                override fun unlockFlowEnd(
                    drama: DJXDrama?,
                    errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
                    map: MutableMap<String, Any?>?
                ) {
                    Log.d("aaa", "unlockFlowEnd")
                }

                override fun unlockFlowStart(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.UnlockCallback,
                    map: MutableMap<String, Any?>?
                ) {
                    Log.d("aaa", "unlockFlowStart")
                    // Confirms immediately with the ad method and the unlock count read from
                    // AppSettingsManager, so the user is not asked to choose before the ad flow
                    // starts.
                    callback.onConfirm(
                        DJXDramaUnlockInfo(
                            drama.id,
                            AppSettingsManager.getUnLockNum(this@DramaDetailActivity),
                            DJXDramaUnlockMethod.METHOD_AD,
                            false
                        )
                    )
                }

                override fun showCustomAd(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.CustomAdCallback
                ) {
                    Log.d("aaa", "showCustomAd")
                    // Clears the previous ad's amount so a close of this ad cannot show an old
                    // reward.
                    rewardAmountText = "0"
                    // A close while the reward is being reported waits for the server's answer.
                    var rewardPending = false
                    // Both flags are captured by the ad and network callbacks below, and whichever
                    // event happens second tries the dialog. Example: the close comes while
                    // rewardPending is true, so it is skipped; the later server reply then sees
                    // closed == true and shows it.
                    var closed = false
                    adNativeLoader.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener{
                        override fun onError(code: Int, message: String?) {
                            Log.d("aaa", "onError : " + code + ", " + message)
                            // On a load failure only this toast is shown, and the unlock callback
                            // is not called.
                            Toast.makeText(this@DramaDetailActivity, "广告加载失败", Toast.LENGTH_SHORT).show()
                        }
                        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                        }

                        override fun onRewardVideoCached() {
                        }

                        // The ad is shown from this cached callback, and the interaction listener
                        // is attached right after the show call.
                        override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                            ad?.showRewardVideoAd(this@DramaDetailActivity)
                            ad?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener{
                                override fun onAdShow() {
                                    // The eCPM is read through the mediation manager, and any null
                                    // link gives an empty string.
                                    val ecpm = ad.mediationManager?.showEcpm?.ecpm ?: ""
                                    callback.onShow(ecpm)
                                }
                                override fun onAdVideoBarClick() {
                                }
                                override fun onAdClose() {
                                    // If the rewardAdd response has not arrived yet, the dialog is
                                    // tried once it does.
                                    closed = true
                                    // If no valid reward arrived, rewardPending is still false and
                                    // rewardAmountText is "0", so this call returns without a
                                    // dialog.
                                    if (!rewardPending) tryShowRewardDialog()
                                }
                                override fun onVideoComplete() {
                                }
                                override fun onVideoError() {
                                }
                                override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                                }
                                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                                    // An invalid reward reports nothing to the drama SDK or the
                                    // server.
                                    if (isRewardValid) {
                                        val rewardResult = DJXRewardAdResult(true)
                                        // The reward is reported to the drama SDK before the user
                                        // lookup, so this report does not depend on a user id or
                                        // on the server call.
                                        callback.onRewardVerify(rewardResult)

                                        //如果userId拿不到，这里就不需要执行任何操作，直接返回
                                        val userId = UserManager.getUserIdSync(this@DramaDetailActivity)
                                        // Returning here leaves rewardPending false, so the later
                                        // close finds "0" and shows no dialog.
                                        if (userId == null){
                                            Log.d("aaa", "userId为空")
                                            return
                                        }

                                        //adType 广告类型
                                        //ecpm	展示eCPM
                                        //userId 用户ID
                                        //source	广告来源：gdt-3 ks-2 其他-1
                                        val body = mapOf(
                                            "adType" to 3,
                                            "ecpm" to (ad.mediationManager?.showEcpm?.ecpm ?: ""),
                                            "userId" to userId,
                                            "source" to if (ad.mediationManager?.showEcpm?.sdkName =="gdt") 3 else if (ad.mediationManager?.showEcpm?.sdkName =="ks") 2 else 1,
                                        )
                                        // Set before the request starts so that a close during the
                                        // request waits for the reply.
                                        rewardPending = true
                                        ApiRepository.rewardAdd(body) {result ->
                                            when (result) {
                                                is ApiResult.Success -> {
                                                    // The server's text is stored as it is; if it is not
                                                    // numeric, tryShowRewardDialog drops it silently.
                                                    rewardAmountText = result.data
                                                }
                                                else -> {

                                                }
                                            }
                                            // Cleared on success and on failure alike. After a
                                            // failure the amount stays "0", so a deferred close
                                            // still shows nothing.
                                            rewardPending = false
                                            if (closed) tryShowRewardDialog()
                                        }
                                    }
                                }
                                override fun onSkippedVideo() {
                                }
                            })
                        }

                    })

                }
            })

        //---------设置是否需要无限追剧---------
        dConfig.infiniteScrollEnabled(false)

        //---------设置是否需要隐藏"收藏"按钮---------
        dConfig.hideFavorButton(true)

        //设置底部安全距离
        dConfig.setBottomOffset(30)

        //隐藏点赞 true 隐藏，false 不隐藏
        dConfig.hideLikeButton(true)

        //---------监听剧集切换，保存短剧记录---------
        dConfig.listener(object : IDJXDramaListener {
            // extraMap carries the current episode's fields; when it is null, nothing is saved.
            override fun onDJXPageChange(index: Int, extraMap: MutableMap<String, Any>?) {
                super.onDJXPageChange(index, extraMap)
                Log.d("aaa", "onDJXPageChange: "+index+", "+extraMap)
                extraMap?.let {
                    Log.d("aaa", "it : "+it)
                    // Builds the history row from the map with hard casts on drama_id, index,
                    // title, desc and total, and the current time as the last field. cover_image
                    // alone may be absent.
                    val dbDramaVO = DBDramaVO(
                        0,
                        it["drama_id"] as Long,
                        it["index"] as Int,
                        it["cover_image"] as? String,
                        it["title"] as String,
                        it["desc"] as String,
                        it["total"] as Int,
                        System.currentTimeMillis()
                    )
                    Log.d("aaa", "执行了 : "+dbDramaVO)
                    // The insert runs on lifecycleScope, so it is cancelled if the activity is
                    // destroyed first.
                    lifecycleScope.launch {
                        Log.d("aaa", "保存数据")
                        DbProvider.db(this@DramaDetailActivity).dramaDao().insertIfNotExists(dbDramaVO)
                    }
                }
            }
        })

        // The drama id and start index from the intent are combined with the config built above.
        val params = DJXWidgetDramaDetailParams.obtain(dramaId, index, dConfig)
        params.mFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT

        // The widget's fragment replaces whatever fl_container holds.
        dpWidget = DJXSdk.factory().createDramaDetail(params)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, dpWidget!!.getFragment())
            .commit()
    }

    private fun initAd() {
        adNativeLoader = TTAdSdk.getAdManager().createAdNative(this)
        adSlot = AdSlot.Builder()
            .setCodeId("YOUR_CSJ_REWARD_CODE_ID")
            // 竖屏
            .setOrientation(1)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 在页面销毁时，清除短剧组件
        Log.d("aaa", "DramaDetailActivity onDestroy")
        // Releases the widget and dismisses any open reward dialog so that no window outlives the
        // activity.
        dpWidget?.destroy()
        rewardDialog?.dismiss()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * 奖励金额 >= 0.01 才展示弹窗
     */
    fun tryShowRewardDialog() {
        // Text that does not parse stops here, for example "abc".
        val rewardAmount = rewardAmountText.toDoubleOrNull() ?: return
        // Example: "0.005" stops here, while "1.5" passes and is formatted as "1.50".
        if (rewardAmount < 0.01) return
        // The default locale chooses the decimal separator, so some locales show "1,50".
        val rewardAmountTextNew = String.format(Locale.getDefault(), "%.2f", rewardAmount)
        showRewardDialog(rewardAmountTextNew)
    }

    private fun showRewardDialog(amount: String) {
        try {
            // Removes an earlier reward dialog so only one is ever on screen.
            rewardDialog?.dismiss()

            rewardDialog = Dialog(this).apply {
                requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            }
            val contentView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_reward_coin, null, false)
            contentView.findViewById<TextView>(R.id.tv_amount).text = amount

            rewardDialog?.apply {
                setContentView(contentView)
                setCancelable(true)
                setCanceledOnTouchOutside(true)
                show()

                // The width and transparent background are applied to the window of the dialog
                // that has just been shown.
                window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                window?.setBackgroundDrawableResource(android.R.color.transparent)
            }

            // A tap anywhere on the content closes the dialog.
            contentView.setOnClickListener {
                rewardDialog?.dismiss()
            }
            // After 3000 ms this closes whichever dialog rewardDialog holds at that moment.
            contentView.postDelayed({
                rewardDialog?.dismiss()
            }, 3000)
        } catch (e: Throwable) {
            // 防止任何崩溃影响主流程
        }
    }
}
