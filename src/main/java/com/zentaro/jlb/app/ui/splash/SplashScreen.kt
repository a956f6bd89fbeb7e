package com.zentaro.jlb.app.ui.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.base.AppGlobals
import com.zentaro.jlb.app.bean.CurrentVersionResult
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.ui.dialog.AppUpdateDialog
import com.zentaro.jlb.app.ui.dialog.PrivacyDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 启动页：显示 logo；未同意隐私政策时先弹隐私弹窗，同意后初始化 SDK 再继续。
 * 继续 = 请求最新版本并保存解锁参数，需要升级时弹升级弹窗（关闭后进入主页），否则直接进入主页；
 * 请求失败也直接进入主页。
 */
@Composable
fun SplashScreen(onNavigate: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showPrivacy by remember { mutableStateOf(false) }
    var versionResult by remember { mutableStateOf<CurrentVersionResult?>(null) }

    fun goOn() {
        ApiRepository.currentVersion { result ->
            when (result) {
                is ApiResult.Success -> {
                    val data = result.data
                    // On Main, so the dialog state and the navigation after the writes stay there.
                    scope.launch(Dispatchers.Main) {
                        AppSettingsManager.setStep(context, data.step)
                        AppSettingsManager.setResetTime(context, data.resetTime)
                        AppSettingsManager.setInitialTime(context, data.initialTime)
                        AppSettingsManager.setUnLockNum(context, data.unLockNum)
                        if (data.upgrade) {
                            versionResult = data
                        } else {
                            onNavigate()
                        }
                    }
                }

                is ApiResult.Error -> {
                    Log.d("aaa", "版本检查失败 ： ${result.message}")
                    onNavigate()
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        if (AppSettingsManager.getAppAgreePrivacy(context)) {
            goOn()
        } else {
            showPrivacy = true
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.mipmap.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(16.dp))
            )
        }
    }

    if (showPrivacy) {
        PrivacyDialog(
            onAgree = {
                showPrivacy = false
                // This write lives until splash itself is left, and the settings writes queued
                // after it finish before onNavigate.
                scope.launch { AppSettingsManager.setAppAgreePrivacy(context, true) }
                AppGlobals.initSDK()
                goOn()
            },
            onDisagree = {
                showPrivacy = false
                (context as? Activity)?.finish()
            },
            onOpenWeb = { _, url -> openBrowser(context, url) }
        )
    }

    versionResult?.let { data ->
        AppUpdateDialog(
            appVersionResult = data,
            onDismissRequest = {
                versionResult = null
                onNavigate()
            }
        )
    }
}

/**
 * ACTION_VIEW throws when no installed app can open the link; the toast replaces a crash.
 */
private fun openBrowser(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
    }
}
