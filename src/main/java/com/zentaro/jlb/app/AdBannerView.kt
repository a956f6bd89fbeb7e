/*
 * Shows one banner ad from the TTAdSdk inside a Compose card, switching between a spinner, an
 * error panel and the ad's own view. AdBannerView holds the load state and the loaded ad in
 * remembered Compose state and starts loadBannerAd from a LaunchedEffect, but only when AdManager
 * reports the SDK as initialized. loadBannerAd builds an AdSlot and reports back through a
 * callback with a state and an optional ad. Each report updates both state values, which
 * recomposes the card and is forwarded to the caller's callback. When the SDK is not initialized,
 * the error is shown but the caller's callback is not invoked.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.zentaro.jlb.app.manager.AdManager

@Composable
fun AdBannerView(
    modifier: Modifier = Modifier,
    adUnitId: String,
    adWidth: Float, // 广告宽度（单位：Dp）
    adHeight: Float, // 广告高度（单位：Dp）
    callback: (AdLoadState) -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val screenWidthDp = remember { configuration.screenWidthDp }
    // Starts as Loading, so the spinner shows on first composition until the SDK listener reports
    // Success or Error.
    var adLoadState by remember { mutableStateOf<AdLoadState>(AdLoadState.Loading) }
    var bannerAd by remember { mutableStateOf<TTNativeExpressAd?>(null) }
    // Keyed only on adUnitId, so a new unit id cancels and restarts the load, while changes to
    // adWidth or adHeight alone do not request a new ad.
    LaunchedEffect(key1 = adUnitId) {
        if (AdManager.isSDKInitialized()) {
            // The lambda may run later on the SDK's listener thread; it writes the state that
            // drives the when branch below.
            loadBannerAd(context, adUnitId, adWidth, adHeight) { state, ad ->
                adLoadState = state
                callback(adLoadState)
                // The ad is null on every Error report, so an earlier ad is cleared whenever a
                // later report is a failure.
                bannerAd = ad
            }
        } else {
            adLoadState = AdLoadState.Error("SDK未初始化")
        }
    }

    // The card height is fixed to adHeight, so the loading, error and ad views all occupy the same
    // space and the layout does not jump when the state changes.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(adHeight.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        when (adLoadState) {
            is AdLoadState.Loading -> {
                AdLoadingView()
            }
            is AdLoadState.Success -> {
                // Success with a null ad falls through to the error view instead of rendering an
                // empty card.
                bannerAd?.let { ad ->
                    AndroidView(
                        factory = { context ->
                            FrameLayout(context).apply {
                                // The factory runs when the AndroidView first enters composition;
                                // the frame fills the card so the express view gets the full
                                // adHeight.
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // If the ad has no expressAdView, the frame stays empty rather
                                // than failing.
                                ad.expressAdView?.let { addView(it) }
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                } ?: AdErrorView("广告视图加载失败")
            }
            is AdLoadState.Error -> {
                // The explicit cast is needed because adLoadState is a delegated var, which Kotlin
                // cannot smart-cast.
                AdErrorView((adLoadState as AdLoadState.Error).message)
            }
        }
    }
}

@Composable
private fun AdLoadingView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The Column is centered inside a full-size Box so the spinner and label sit in the middle
        // of the card at any adHeight.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "广告加载中...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun AdErrorView(errorMessage: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The fixed title line is shown above the passed message, so the message only needs to
        // carry the cause.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(
                imageVector = Icons.Filled.Error,
                contentDescription = "广告加载失败",
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "广告加载失败",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

private fun loadBannerAd(
    context: android.content.Context,
    adUnitId: String,
    adWidth: Float,
    adHeight: Float,
    callback: (AdLoadState, TTNativeExpressAd?) -> Unit
) {
    // The try only catches exceptions thrown while creating the ad native, building the slot or
    // starting the request; failures reported later by the SDK arrive through onError instead.
    try {
        Log.d("aaa", "loadBannerAd")
        val adNative = TTAdSdk.getAdManager().createAdNative(context)
        // The width and height are passed unchanged as the accepted express view size, for example
        // 320 by 50 for a card that is 50 dp high.
        val adSlot = AdSlot.Builder()
            .setCodeId(adUnitId) // 广告位ID
            .setSupportDeepLink(true)
            .setExpressViewAcceptedSize(adWidth, adHeight) // 设置Banner广告尺寸
            .setAdLoadType(TTAdLoadType.LOAD) // 设置加载类型
            .build()

        adNative.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String?) {
                // 广告加载失败
                Log.d("aaa", "Banner广告加载失败code : $code, message : $message")
                // The message can be null, in which case the text shown reads "加载失败: null".
                callback(AdLoadState.Error("加载失败: $message"), null)
            }
            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // A null or empty list is reported as an Error, so Success is only ever sent
                // together with a non-null ad.
                if (ads.isNullOrEmpty()) {
                    Log.d("aaa", "Banner广告加载数量为空")
                    callback(AdLoadState.Error("加载异常"), null)
                    return
                }
                Log.d("aaa", "Banner广告加载成功")
                // Only the first ad of the list is used.
                callback(AdLoadState.Success, ads[0])
            }
        })
    } catch (e: Exception) {
        Log.e("AdBanner", "Exception loading banner ad", e)
        callback(AdLoadState.Error("加载异常: ${e.message}"), null)
    }
}
