/*
 * Two composables ask RewardAdManager to load a reward video ad once when they enter the
 * composition, and keep the returned ad in remembered state. RewardAdButton only stores the ad.
 * ShowRewardAd also shows the ad as soon as loading succeeds, if the context is an Activity. It
 * then reports the show result or the load error through the given snackbar host.
 */
package com.zentaro.jlb.app

import android.app.Activity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import kotlinx.coroutines.launch

@Composable
fun RewardAdButton(snackbarHostState: SnackbarHostState, onAdClick: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var loadState by remember { mutableStateOf(RewardAdLoadState.None) }
    // This survives recomposition but not leaving the composition, and each load callback replaces
    // it with the ad it delivers, even when that is null.
    var rewardAd by remember { mutableStateOf<TTRewardVideoAd?>(null) }

    LaunchedEffect(Unit) {
        // 初次进入页面触发加载
        RewardAdManager.loadRewardAd(context) { state, ad ->
            rewardAd = ad
        }
    }

    LaunchedEffect(onAdClick) {
    }
}

@Composable
fun ShowRewardAd(snackbarHostState: SnackbarHostState, onShowAd: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var loadState by remember { mutableStateOf(RewardAdLoadState.Loading) }
    var rewardAd by remember { mutableStateOf<TTRewardVideoAd?>(null) }

    // Because it is keyed on the lambda, onShowAd runs on first composition and again whenever a
    // different lambda instance is passed in.
    LaunchedEffect(onShowAd) {
        // 显示广告
        onShowAd()
    }

    LaunchedEffect(Unit) {
        // 初次进入页面触发加载
        RewardAdManager.loadRewardAd(context) { state, ad ->
            rewardAd = ad

            if (state is RewardAdLoadState.Success) {
                // 加载成功后显示广告
                if (ad != null && context is Activity) {
                    // The snackbar shows the callback's message whether success is true or false.
                    RewardAdManager.showRewardAd(context, ad) { success, message ->
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar(
                                message = message,
                                duration = SnackbarDuration.Short
                            )
                        }
                    }
                }
            } else if (state is RewardAdLoadState.Error) {
                // showSnackbar suspends, so it is launched in the composition's scope, and that
                // scope is cancelled if this composable leaves the composition.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(
                        message = state.message,
                        duration = SnackbarDuration.Short
                    )
                }
            }
        }
    }
}
