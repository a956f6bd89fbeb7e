/*
 * Renders a login screen in which a single button starts an authorization through
 * WeChatLoginHelper.login, but only after the agreement checkbox is ticked. When authorization
 * succeeds, the returned map is reshaped into request params and handed to
 * ApiRepository.loginThenFetchUser. On a Success result, the user info is stored through
 * UserManager.setUserInfo, a toast is shown and onBack is called. The isLoading state is shared by
 * these callbacks: it is set before authorization and cleared when authorization fails or the API
 * result arrives, and it drives the overlay at the end. The agreement text carries TERMS and
 * PRIVACY annotations whose URLs come from AppSettingsManager and are passed to onOpenWeb.
 */
package com.zentaro.jlb.app.ui.user

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.components.LoadingOverlay
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.launch

/**
 * onBack is used by both the top bar and a successful login, and onOpenWeb receives a title plus
 * the tapped link's URL. Both default to no-ops, so the screen can be shown without navigation
 * wired up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    onBack: () -> Unit = {},
    onOpenWeb: (title: String, url: String) -> Unit = { _, _ -> }
) {

    val context = LocalContext.current

    // Remembered across recompositions and written from the asynchronous login callbacks, so the
    // overlay follows the progress of the request.
    var isLoading by remember { mutableStateOf(false) }

    val screenWidth = LocalConfiguration.current.screenWidthDp

    // Integer division in dp, and size() uses the result for both width and height, so a
    // 360dp-wide screen gives a 120dp square logo and a 361dp screen also gives 120.
    val logoWidth = screenWidth / 3
    // Read inside the button's onClick at click time, so ticking the box takes effect without
    // rebuilding the button.
    var agreed by remember { mutableStateOf(false) }

    // Lets the non-coroutine API callback launch UserManager.setUserInfo; the scope belongs to
    // this composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.mipmap.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(logoWidth.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp), // 可选：圆角
                        clip = false // false=只阴影不裁剪
                    )
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "金乐宝",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(40.dp))
            Button(
                onClick = {
                    // 拿到当前 Activity
                    val activity = context as? Activity ?: return@Button
                    if (!agreed) {
                        // The return that follows happens before isLoading is set, so an unticked
                        // box shows only this toast and no overlay.
                        Toast.makeText(
                            context,
                            "请阅读并同意《用户协议》和《隐私政策》",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@Button
                    }

                    // 调用封装好的登录函数
                    isLoading = true
                    WeChatLoginHelper.login(activity, { responseMap ->

                        Log.d("aaa", "友盟接口数据 : $responseMap")
                        // Missing keys fall back to defaults: an empty avatar, gender 0 and the
                        // nickname 匿名. The type value is always 6.
                        val params = mutableMapOf<String, Any>()
                        params["avatarUrl"] = responseMap["iconurl"] ?: ""
                        params["gender"] = responseMap["gender"] ?: 0
                        params["nickName"] = responseMap["name"] ?: "匿名"
                        params["type"] = 6
                        // openId and unionId are only added when present, so missing ids are left
                        // out of the request rather than sent as empty values.
                        responseMap["openid"]?.let { params["openId"] = it }
                        responseMap["unionid"]?.let { params["unionId"] = it }

                        ApiRepository
                            .loginThenFetchUser(params) { result ->
                                isLoading = false
                                // isLoading has already been cleared at this point, so the overlay
                                // disappears on both Success and Error.
                                when (result) {
                                    is ApiResult.Success -> {
                                        val data = result.data
                                        Log.d("aaa", "获取用户信息 ： $data")
                                        // Storing runs in a launched coroutine, so the code below
                                        // does not wait for it to finish.
                                        scope.launch {
                                            UserManager.setUserInfo(context, data)
                                        }
                                        Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                                        // Leaves the screen right after the success toast; it is
                                        // only reached on Success.
                                        onBack()
                                    }

                                    is ApiResult.Error -> {
                                        // On Error the screen stays open and the button can be
                                        // pressed again.
                                        Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                    }, { errMsg ->
                        isLoading = false
                        // A null errMsg falls back to 授权失败; clearing isLoading first removes the
                        // overlay so the user can retry.
                        Toast.makeText(context, errMsg ?: "授权失败", Toast.LENGTH_SHORT).show()
                    })
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        Color(0xFF07C160),
                        RoundedCornerShape(12.dp)
                    ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160)
                ),
            ) {
                Text(text = "微信登录")
            }
            // Takes all leftover height in the column, pushing the agreement row to the bottom of
            // the screen.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it }
                )
                Spacer(Modifier.width(6.dp))
                // Each pushStringAnnotation/pop pair wraps only one link's text, so taps on the
                // plain words find no annotation.
                val agreementText = buildAnnotatedString {
                    append("阅读并同意")
                    //用户协议
                    pushStringAnnotation(tag = "TERMS", annotation = AppSettingsManager.termsUrl)
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1E80FF),
                            fontSize = 10.sp
                        )
                    ) {
                        append("《用户协议》")
                    }
                    // Closes the TERMS range. Without it, 和 and the privacy link would also carry
                    // the TERMS annotation.
                    pop()
                    append("和")

                    //隐私协议
                    pushStringAnnotation(tag = "PRIVACY", annotation = AppSettingsManager.privacyUrl)
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1E80FF),
                            fontSize = 10.sp
                        )
                    ) {
                        append("《隐私政策》")
                    }
                    pop()
                }
                // Base style for the plain words; the link spans above override only color and
                // keep the same 10sp size.
                val textStyle = LocalTextStyle.current.copy(
                    color = Color(0xFF606266),
                    fontSize = 10.sp
                )
                // getStringAnnotations(offset, offset) returns the annotations covering the tapped
                // character. Since 阅读并同意 is five characters, offset 5 is the first character of
                // 《用户协议》 and yields TERMS, while offset 2 yields nothing and the tap is ignored.
                ClickableText(
                    text = agreementText,
                    style = textStyle,
                    onClick = { offset ->
                        agreementText.getStringAnnotations(offset, offset)
                            .firstOrNull()?.let { annotation ->
                                when (annotation.tag) {
                                    "TERMS" -> onOpenWeb("用户协议", annotation.item)
                                    "PRIVACY" -> onOpenWeb("隐私政策", annotation.item)
                                }
                            }
                    }
                )
            }
        }
    }
    // Placed after the Scaffold so the overlay is drawn on top of the whole screen while a login
    // is in progress.
    if (isLoading) {
        LoadingOverlay(true)
    }
}
