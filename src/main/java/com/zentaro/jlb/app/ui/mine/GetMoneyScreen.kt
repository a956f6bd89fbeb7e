/*
 * Runs a withdrawal screen: the user picks WeChat or Alipay, enters a nickname, uploads a payout
 * QR image, picks a fixed amount and submits it through ApiRepository.extractCash. On entry it
 * restores the last saved method, nickname and QR URL from PayManager, then fetches the
 * withdrawable and withdrawn balances and the coin-per-yuan rate through extractUser. Balances
 * arrive as coin strings. formatAmount divides them by the rate for display, and AmountOption uses
 * the same rate to disable amounts the balance cannot cover. One isUploading flag marks both an
 * image upload and a withdrawal in progress, and the callback that ends each one clears it.
 * Nickname and QR URL are saved back to PayManager only when a withdrawal passes validation.
 */
package com.zentaro.jlb.app.ui.mine

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.manager.PayManager
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The type argument is passed unchanged as the "type" field to both extractUser and extractCash.
 * The balances and payout details shown therefore belong to whichever type the caller opened the
 * screen with.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GetMoneyScreen(
    type: Int = 0,
    onBack: () -> Unit = {},
    onRecordClick: () -> Unit = {},
    onResult: (Int, String, String, Uri?) -> Unit = { _, _, _, _ -> }
) {
    // This scope only launches the PayManager save calls in the withdraw button. Those saves run
    // alongside the extractCash request and are not awaited before it.
    val scope = rememberCoroutineScope()
    // Selected withdrawal method, WeChat by default
    var method by remember { mutableStateOf(PayMethod.WECHAT) }
    // Nickname and QR URL are held separately for each method. Text typed for one method survives
    // while the other tab is shown, and every read or write picks the pair by the current method.
    var wxNickTF by remember { mutableStateOf(TextFieldValue("")) }
    var wxPayUrl by remember { mutableStateOf<String?>(null) }
    var alipayNickTF by remember { mutableStateOf(TextFieldValue("")) }
    var alipayUrl by remember { mutableStateOf<String?>(null) }
    // Zero means no amount chosen. It is also the value restored after a successful withdrawal.
    var selectedAmount by remember { mutableStateOf(0) }
    val context = LocalContext.current
    // This flag covers both the QR upload and the withdrawal request. It disables the withdraw
    // button, blocks opening the image picker, and shows the overlay on the empty QR box.
    var isUploading by remember { mutableStateOf(false) }
    // Both balances are kept as the raw strings the server sends, in coins. formatAmount and
    // AmountOption parse them again on every recomposition.
    var commissionCount by remember { mutableStateOf("0") }
    var brokenCommission by remember { mutableStateOf("0") }
    // Coins per yuan, refreshed from the server
    var rate by remember { mutableStateOf(100) }

    // This local function is called from the first-load effect and again after a successful
    // withdrawal. Its callback writes straight into this composable's state, so the balance cells
    // and amount options recompose with the new figures and rate.
    fun getExtractUserData() {
        // 通过 extractUser 接口刷新可提现金额与汇率
        val data = mutableMapOf<String, Any>().apply {
            put("type", type)
        }
        ApiRepository.extractUser(data) { info ->
            // 隐藏进度遮罩
            isUploading = false

            when (info) {
                is ApiResult.Success -> {
                    // 使用接口返回值覆盖本地显示金额
                    val user = info.data
                    commissionCount = user.commissionCount ?: "0"
                    brokenCommission = user.brokenCommission ?: "0"
                    // Replacing the default rate of 100 changes every displayed yuan figure and
                    // every amount's coin requirement. For example, at rate 1000 the 5 option
                    // needs 5000 coins instead of 500.
                    rate = user.rate
                }
                is ApiResult.Error -> {
                    // 失败时保留当前显示
                }
            }
        }
    }

    // Load saved settings and the withdrawable amounts
    LaunchedEffect(Unit) {
        // A null stored method falls back to 1, which selects WeChat. Any other stored value
        // selects Alipay, and only the chosen method's saved nickname and QR URL are loaded.
        val payMethod = PayManager.getPayMethodSync(context) ?: 1
        if (payMethod == 1){
            method = PayMethod.WECHAT
            val nick = PayManager.getWeChatNickSync(context) ?: ""
            // The selection is set to the text length so the cursor starts at the end of the
            // restored nickname.
            wxNickTF = TextFieldValue(text = nick, selection = TextRange(nick.length))
            wxPayUrl = PayManager.getWeChatQrSync(context)
        }else{
            method = PayMethod.ALIPAY
            val nick = PayManager.getAlipayNickSync(context) ?: ""
            alipayNickTF = TextFieldValue(text = nick, selection = TextRange(nick.length))
            alipayUrl = PayManager.getAlipayQrSync(context)
        }

        // The balance fetch starts only after the saved settings are applied, and it runs once
        // because the effect key is Unit.
        getExtractUserData()
    }

    // Launcher for gallery image picker
    val imageLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let { selectedUri ->
            isUploading = true
            try {
                // The picked content is copied into a temp file so that OkHttp can build the
                // request body from a File.
                val input: InputStream? = context.contentResolver.openInputStream(selectedUri)
                val tempFile = kotlin.io.path.createTempFile(prefix = "pay_code_", suffix = ".jpg").toFile()
                input?.use { inp ->
                    FileOutputStream(tempFile).use { out -> inp.copyTo(out) }
                }
                val reqFile: RequestBody = tempFile.asRequestBody("image/*".toMediaTypeOrNull())
                // The form uses a file part named "multipart" plus two text parts. Their values
                // are sent exactly as written here.
                val filePart = MultipartBody.Part.createFormData("multipart", tempFile.name, reqFile)
                val modelPart = "user".toRequestBody("text/plain".toMediaTypeOrNull())
                val pidPart = "8".toRequestBody("text/plain".toMediaTypeOrNull())
                // The result is written to the method selected when the upload started.
                val uploadMethod = method
                ApiRepository.uploadImage(filePart, modelPart, pidPart) { result ->
                    tempFile.delete()
                    when (result) {
                        is ApiResult.Success -> {
                            // update URL depending on selected method
                            if (uploadMethod == PayMethod.WECHAT) {
                                // On success the returned URL becomes the method's QR URL, which
                                // replaces the dashed placeholder with the loaded image.
                                wxPayUrl = result.data.url
                            } else {
                                alipayUrl = result.data.url
                            }

                            isUploading = false
                        }
                        is ApiResult.Error -> {
                            if (uploadMethod == PayMethod.WECHAT) {
                                // A failed upload clears that method's QR URL, even if an earlier
                                // image was shown. The placeholder then reappears.
                                wxPayUrl = null
                            } else {
                                alipayUrl = null
                            }
                            isUploading = false
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Throwable) {
                // This catch covers exceptions thrown while opening, copying or building the
                // request. It does not cover failures reported later through the upload callback.
                isUploading = false
                Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
    val primaryBlue = Color(0xFF1677FF)
    val cardRadius = 16.dp
    val grayText = Color(0xFF9AA0A6)



    // The top bar's back and record buttons only forward to the caller's callbacks.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("提现") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                actions = { TextButton(onClick = onRecordClick) { Text("记录", color = primaryBlue) } },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            // Main white card
            Card(
                shape = RoundedCornerShape(cardRadius),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(1.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Both cells are converted with the current rate. For example, a withdrawable
                // "1234" at rate 100 shows 12.34 yuan.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    AmountCell("可提现", commissionCount, rate)
                    AmountCell("已提现", brokenCommission, rate)
                }
            }

            Spacer(Modifier.height(24.dp))

            // Method section
            Text("提现方式", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The tab's click handler also reloads saved data. If no nickname is saved, the
                // one already typed is kept. The QR URL is always replaced by the saved value,
                // null included.
                MethodTab(
                    R.mipmap.wxpay,
                    "微信",
                    method == PayMethod.WECHAT,
                    {
                        method = PayMethod.WECHAT
                        val nick = PayManager.getWeChatNickSync(context) ?: wxNickTF.text
                        wxNickTF = TextFieldValue(nick, selection = TextRange(nick.length))
                        wxPayUrl = PayManager.getWeChatQrSync(context)
                    }, modifier = Modifier.weight(1f)
                )
                MethodTab(
                    R.mipmap.alipay,
                    "支付宝",
                    method == PayMethod.ALIPAY,
                    {
                        method = PayMethod.ALIPAY
                        val nick = PayManager.getAlipayNickSync(context) ?: alipayNickTF.text
                        alipayNickTF = TextFieldValue(nick, selection = TextRange(nick.length))
                        alipayUrl = PayManager.getAlipayQrSync(context)
                    }, modifier = Modifier.weight(1f)
                )

            }

            Spacer(Modifier.height(12.dp))

            // Nickname input (大输入框)
            OutlinedTextField(
                value = if (method == PayMethod.WECHAT) wxNickTF else alipayNickTF,
                onValueChange = { value ->
                    if (method == PayMethod.WECHAT) wxNickTF = value else alipayNickTF = value
                },
                placeholder = { Text(text = if (method == PayMethod.WECHAT) "请输入微信昵称" else "请输入支付宝昵称") },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFE6E8EB),
                    unfocusedBorderColor = Color(0xFFE6E8EB),
                    focusedLabelColor = Color(0xFFE6E8EB),
                    unfocusedLabelColor = Color(0xFFE6E8EB)
                ),
            )

            Spacer(Modifier.height(20.dp))

            // QR upload card
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("收款码", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // This is the same condition as the image branch below. The re-upload action
                // appears only when the active method already has a QR URL.
                if ((method == PayMethod.WECHAT && wxPayUrl != null) || (method == PayMethod.ALIPAY && alipayUrl != null)) {
                    // The isUploading check stops a second picker launch while an upload or
                    // withdrawal is still in progress.
                    TextButton(onClick = { if (!isUploading) imageLauncher.launch("image/*") }) {
                        Text(text = "重新上传")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // With a URL present, the image is loaded by Coil. Without one, a clickable dashed box
            // opens the picker.
            if ((method == PayMethod.WECHAT && wxPayUrl != null) || (method == PayMethod.ALIPAY && alipayUrl != null)) {
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(if (method == PayMethod.WECHAT) wxPayUrl else alipayUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = "收款码",
                    contentScale = ContentScale.Fit
                ) {
                    SubcomposeAsyncImageContent()
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.6f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { if (!isUploading) imageLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(Modifier.matchParentSize()) {
                        // The dash pattern is 12 pixels drawn, then 12 pixels skipped. The corner
                        // radius matches the 12dp clip applied to the box.
                        val stroke = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f), 0f))
                        drawRoundRect(color = Color(0xFFCED4DA), cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()), style = stroke)
                    }
                    Text("上传收款码", color = grayText)

                    // Overlay progress when uploading
                    if (isUploading) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color(0x66000000)),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Amount selection grid
            Text("提现金额", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // The amounts are whole yuan. Each option's coin requirement is the amount times the
            // rate.
            val amounts = listOf(1, 2, 5, 10, 50, 100)

            // Rows of 3 entries for proper alignment
            amounts.chunked(3).forEach { rowItems ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (a in rowItems) {
                        AmountOption(
                            "${a}元",
                            rate,
                            commissionCount,
                            selectedAmount == a,
                            onClick = { selectedAmount = a },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // A short row is padded with weighted spacers so its cells keep one-third
                    // width. The six amounts split into two full rows, so this does not trigger
                    // for the current list.
                    if (rowItems.size < 3) {
                        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(12.dp))

            // Withdraw button
            Button(
                onClick = {
                    // 禁用按钮并开始显示上传/处理中状态
                    isUploading = true
                    // 检查所选支付方式对应字段是否为空
                    if (method == PayMethod.WECHAT) {
                        // Validation runs after isUploading is set, so each failed check has to
                        // clear the flag itself before returning.
                        if (wxNickTF.text.isEmpty()) {
                            Toast.makeText(context, "微信昵称不能为空", Toast.LENGTH_SHORT).show()
                            isUploading = false
                            return@Button
                        }
                        if (wxPayUrl == null) {
                            Toast.makeText(context, "上传微信收款码", Toast.LENGTH_SHORT).show()
                            isUploading = false
                            return@Button
                        }
                        // Settings are saved only after both checks pass. A rejected withdrawal
                        // still leaves the nickname and URL saved.
                        scope.launch {
                            PayManager.saveWeChat(context, wxNickTF.text, wxPayUrl)
                        }
                    } else {
                        if (alipayNickTF.text.isEmpty()) {
                            Toast.makeText(context, "支付宝昵称不能为空", Toast.LENGTH_SHORT).show()
                            isUploading = false
                            return@Button
                        }
                        if (alipayUrl == null) {
                            Toast.makeText(context, "上传支付宝收款码", Toast.LENGTH_SHORT).show()
                            isUploading = false
                            return@Button
                        }
                        scope.launch {
                            PayManager.saveAlipay(context, alipayNickTF.text, alipayUrl)
                        }
                    }
                    val data = mutableMapOf<String, Any>()
                    if (method == PayMethod.WECHAT) {
                        data["wechat"] = wxNickTF.text
                        data["name"] = wxNickTF.text
                        data["qrcodeUrl"] = wxPayUrl!!
                        data["extractType"] = "weixin"
                        data["money"] = selectedAmount
                    } else {
                        data["alipayCode"] = alipayNickTF.text
                        data["name"] = alipayNickTF.text
                        data["qrcodeUrl"] = alipayUrl!!
                        data["extractType"] = "alipay"
                        data["money"] = selectedAmount
                    }
                    data["type"] = type
                    // 调用仓库的 extractCash
                    ApiRepository.extractCash(data) { result ->
                        when (result) {
                            is ApiResult.Success -> {
                                // 重置所选金额并提示成功
                                selectedAmount = 0
                                // 提现成功后刷新本地显示金额
                                getExtractUserData()
                                // On success, isUploading is not cleared here. It stays true until
                                // the balance refresh returns and its callback clears it.
                                Toast.makeText(context, "提现成功", Toast.LENGTH_SHORT).show()
                            }
                            is ApiResult.Error -> {
                                isUploading = false
                                // A server error message is shown when there is one. Otherwise the
                                // fixed failure text is used.
                                val msg = result.message ?: "提现失败"
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                enabled = !isUploading,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
            ) {
                // The label follows the same flag as enabled, so it reads as busy during a QR
                // upload too.
                Text(if (isUploading) "处理中..." else "提现")
            }

            Spacer(Modifier.height(12.dp))
            Text("预计1-2个工作日内到账", modifier = Modifier.fillMaxWidth(), color = grayText, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text("单笔提现金额不低于1元，每日提现上限1000元", modifier = Modifier.fillMaxWidth(), color = grayText, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
        }
    }
}
/**
 * The display string comes from toPlainString, so a large or small result is never written in
 * exponent notation. AmountCell passes every balance through this function.
 */
fun formatAmount(amount: String, rate: Int): String {
    val result = (amount.toBigDecimalOrNull() ?: BigDecimal.ZERO).divide(BigDecimal(rate), 2, RoundingMode.FLOOR);
    // Divides the coin string by the rate in decimal and rounds down to two decimals, so a
    // fractional yuan is never shown. For example, "1234" at rate 100 gives "12.34", and "1299.9"
    // gives 12.999, shown as "12.99". Text that doesn't parse counts as 0 and shows "0.00". The
    // rate must not be 0: the division throws ArithmeticException.
    Log.d("aaa", "result : ${result}")
    return result.toPlainString();
}

/**
 * Only the label text is clickable; the icon and the underline are not. A null indication means a
 * tap shows no ripple.
 */
@Composable
private fun MethodTab(icon: Int, label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val primaryBlue = Color(0xFF1677FF)
    val grayText = Color(0xFF9AA0A6)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = icon),
                contentDescription = null
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                color = if (selected) Color(0xFF1A1A1A) else grayText,
                fontSize = 14.sp,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onClick() }
            )
        }
        Spacer(Modifier.height(8.dp))
        // The 2dp underline is blue for the selected tab and light gray otherwise. The two tabs
        // are split evenly by their weights.
        Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(if (selected) primaryBlue else Color(0xFFE6E8EB)))
    }
}

@Composable
private fun AmountOption(text: String, rate: Int, commissionCount: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)


    // The yuan value is recovered by stripping the suffix from the label, so "10元" becomes 10. A
    // label that does not parse counts as 0, which needs 0 coins and is always enabled.
    val amount = text.replace("元", "").toIntOrNull() ?: 0 // 提现金额
    Log.d("aaa", "commissionCount : ${commissionCount}")
    // A decimal balance is truncated toward zero, so "1299.9" becomes 1299. A balance that does
    // not parse counts as 0 coins.
    val currentBalance = commissionCount.toDoubleOrNull()?.toInt() ?: 0 // 当前金币
    val requiredCoins = amount * rate // 提现所需的金币

    // 检查用户是否有足够的金币来提现
    val canWithdraw = currentBalance >= requiredCoins
    Log.d("aaa", "coins : $currentBalance, requiredCoins : $requiredCoins")
    // 根据条件改变按钮样式
    val containerColor = when {
        !canWithdraw -> Color(0xFFF7F7F7) // 禁用状态
        selected -> Color(0xFFEAF2FF) // 选中状态
        else -> Color.White // 默认状态
    }
    val textColor = when {
        !canWithdraw -> Color(0xFFBDBDBD) // 禁用状态
        selected -> Color(0xFF1677FF) // 选中状态
        else -> Color(0xFF1A1A1A) // 默认状态
    }

    Card(
        modifier = modifier
            .height(64.dp)
            .clip(shape)
            .clickable(enabled = canWithdraw, onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(0.dp),
        border = if (selected) BorderStroke(2.dp, Color(0xFF1677FF)) else BorderStroke(1.dp, Color(0xFFE6E8EB))
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text, color = textColor, fontSize = 18.sp)
        }
    }
}

/**
 * Shows a title above a number and its unit. The number is the coin string converted to yuan by
 * formatAmount with the given rate.
 */
@Composable
private fun AmountCell(title: String, value: String, rate: Int, tag: String? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = title, color = Color(0xFF6B7280))
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {


            // The number and the 元 unit are built as separate spans. The number is black at 14sp,
            // and the unit is gray at 12sp.
            val annotated = buildAnnotatedString {
                pushStyle(SpanStyle(color = Color.Black, fontSize = 14.sp))
                append(formatAmount(value, rate))
                pop()
                pushStyle(SpanStyle(color = Color(0xFF9AA0A6), fontSize = 12.sp))
                append("元")
                pop()
            }
            Text(text = annotated)

            // The optional tag is drawn only when one is given. Neither call in this file passes
            // one.
            if (tag != null){
                Spacer(Modifier.width(6.dp))
                // 小标签
                Text(text = tag, color = Color(0xFF9AA0A6))
            }
        }

    }
}
