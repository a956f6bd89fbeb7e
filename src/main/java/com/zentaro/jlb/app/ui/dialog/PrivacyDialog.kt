/*
 * Shows a modal consent dialog with a title, a scrollable block of notice text containing two
 * tappable links, a gradient agree button and a small text button that declines. A link tap
 * becomes an onOpenWeb call that carries a fixed title and the URL stored in the text annotation,
 * so the caller does the navigation. Agreeing starts a write of the agreement flag through
 * AppSettingsManager and then calls onAgree at once, while declining or dismissing only call their
 * callbacks. The dialog has no visibility state of its own and stays up until the caller removes
 * it from composition.
 */
package com.zentaro.jlb.app.ui.dialog

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zentaro.jlb.app.manager.AppSettingsManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Dismissing with back press or an outside tap counts as declining unless the caller passes a
 * different onDismiss. The URLs fall back to AppSettingsManager values when not supplied. The
 * default onOpenWeb ignores taps, so the links do nothing without a real handler.
 */
@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onDismiss: () -> Unit = onDisagree,
    privacyUrl: String = AppSettingsManager.privacyUrl,
    termsUrl: String = AppSettingsManager.termsUrl,
    onOpenWeb: (title: String, url: String) -> Unit = { _, _ -> }
) {
    // The Context is read here because setAppAgreePrivacy needs one, and LocalContext can only be
    // read during composition, not inside the click lambda.
    val context = LocalContext.current
    // This scope is cancelled when PrivacyDialog leaves composition, which is why the agree write
    // below adds NonCancellable.
    val scope = rememberCoroutineScope()
    // onDismissRequest is called for back presses and taps outside the dialog window.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title
                Text(
                    text = "温馨提示",
                    color = Color(0xFF111111),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(12.dp))

                // The 0.4 fraction caps the notice text at 40% of the available height so the
                // buttons stay on screen, and longer text scrolls. All paragraphs sit in one item,
                // so they are composed together rather than lazily one by one.
                LazyColumn(modifier = Modifier.fillMaxHeight(fraction = 0.4f)) {
                    item {
                        Text(
                            text = "(1)《隐私政策》中关于个人设备用户信息收集和使用的说明",
                            color = Color(0xFF303133),
                            fontSize = 14.sp
                        )

                        Spacer(Modifier.height(8.dp))

                        Text(
                            text = "(2)《隐私政策》中与第三方SDK类服务商数据共享、相关信息收集和使用说明。",
                            color = Color(0xFF303133),
                            fontSize = 14.sp
                        )

                        Spacer(Modifier.height(8.dp))

                        Text(
                            text = "(3)在使用本软件时，我们会收集使用设备标识信息(如Android ID、OAID、设备MAC地址、已安装应用列表、IMSI、设备序列号、设备IP等信息)来进行统计分析",
                            color = Color(0xFF303133),
                            fontSize = 14.sp
                        )

                        Spacer(Modifier.height(8.dp))

                        // Use same 14.sp size as (3)
                        val annotated = buildAnnotatedString {
                            append("请在使用前认真阅读完整版")

                            // The annotation spans only the text appended before the matching pop,
                            // so just the blue link text carries privacyUrl under the PRIVACY tag.
                            pushStringAnnotation(tag = "PRIVACY", annotation = privacyUrl)
                            withStyle(SpanStyle(color = Color(0xFF1E80FF))) {
                                append("《隐私政策》")
                            }
                            // Without this pop, the text appended next would still fall inside the
                            // PRIVACY range and would open the privacy link when tapped.
                            pop()

                            append("和")

                            // The same push, style and pop pattern is used for the second link,
                            // with termsUrl stored under the TERMS tag.
                            pushStringAnnotation(tag = "TERMS", annotation = termsUrl)
                            withStyle(SpanStyle(color = Color(0xFF1E80FF))) {
                                append("《用户协议》")
                            }
                            pop()
                        }

                        // onClick receives the character offset of the tap.
                        // getStringAnnotations(offset, offset) returns the annotations whose range
                        // covers it. A tap on plain text returns an empty list, so span is null
                        // and neither branch runs. The two link ranges do not overlap, so
                        // firstOrNull is enough.
                        ClickableText(
                            text = annotated,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = Color(0xFF303133),
                                fontSize = 14.sp
                            ),
                            onClick = { offset ->
                                val span = annotated.getStringAnnotations(offset, offset).firstOrNull()
                                if (span?.tag == "TERMS") {
                                    // The title passed on is a fixed string, not the tapped text.
                                    // span.item is the annotation value, which is termsUrl here
                                    // and privacyUrl in the branch below.
                                    onOpenWeb("用户协议", span.item)
                                } else if (span?.tag == "PRIVACY") {
                                    onOpenWeb("隐私政策", span.item)
                                }
                            }
                        )

                        Spacer(Modifier.height(8.dp))

                        Text(
                            text = "我们将全力保护您的个人信息。为您提供更好的服务！",
                            color = Color(0xFF303133),
                            fontSize = 14.sp
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // Primary gradient button
                val primaryBrush = Brush.horizontalGradient(
                    listOf(Color(0xFF2BD2FF), Color(0xFF1FA2FF))
                )

                // The Box paints the gradient and the Button's container is transparent so the
                // gradient shows through. Both use a 28.dp corner shape so the ripple and
                // background edges line up.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(primaryBrush, shape = RoundedCornerShape(28.dp))
                ) {
                    // Within one click, the write is only launched, so onAgree runs before the
                    // flag is stored. Code that reads the flag right after onAgree may still see
                    // the old value.
                    Button(
                        onClick = {
                            Log.d("aaa","点击了同意")
                            scope.launch(NonCancellable) {
                                // The write is launched and not awaited, so onAgree runs in the
                                // same click before the flag is stored; it is not cancelled when
                                // onAgree takes the dialog out of composition.
                                AppSettingsManager.setAppAgreePrivacy(context, true)
                            }
                            onAgree()
                        },
                        modifier = Modifier.fillMaxSize(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        shape = RoundedCornerShape(28.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // This draws a 26.dp white circle holding the check mark. The 2.dp top
                            // padding on the glyph shifts it slightly down from the exact centre.
                            Box(
                                modifier = Modifier
                                    .padding(end = 3.dp)
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(Color.White)
                            ) {
                                Text(
                                    text = "✓",
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF1E80FF),
                                    modifier = Modifier.padding(top = 2.dp).align(Alignment.Center)
                                )
                            }
                            // The extra 4.dp here adds to the circle's 3.dp end padding, leaving
                            // about 7.dp between the icon and the label.
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "同意并继续",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Declining calls onDisagree directly and, unlike the agree path, stores nothing
                // through AppSettingsManager.
                TextButton(onClick = onDisagree) {
                    Text(
                        text = "无",
                        color = Color(0xFF0E75D9),
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
