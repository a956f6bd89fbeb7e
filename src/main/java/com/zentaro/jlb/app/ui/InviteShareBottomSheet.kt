/*
 * Shows a two-tab invite bottom sheet: one page shares a web link carrying the current user id
 * through the UMeng share SDK to the WEIXIN platform, and the other shows a poster with a QR code
 * for the same link that can be shared or saved to the gallery. Before showing the pager, the
 * sheet measures both pages off-screen and fixes the pager height to the taller one, so switching
 * tabs does not resize the sheet. The poster is built once per user id and app version code,
 * written as a PNG in the cache directory and decoded from there on later calls. Both share paths
 * need the context to be an Activity.
 */
package com.zentaro.jlb.app.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.util.UtilApp
import java.io.File
import java.io.FileOutputStream
import java.util.Hashtable
import kotlinx.coroutines.launch

/**
 * Entry point for the sheet. onDismiss runs when the user drags the sheet down or taps outside;
 * the sheet keeps showing until the caller stops composing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteShareBottomSheet(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // With skipPartiallyExpanded there is no half-open state, so the effect below expands the
    // sheet fully, once, on first composition.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    LaunchedEffect(Unit) { sheetState.expand() }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, dragHandle = {}) {
        val pagerState = rememberPagerState(pageCount = { 2 }) // 两页
        val scope = rememberCoroutineScope()
        // 记录两页的“自然高度”
        var h0 by remember { mutableStateOf(0.dp) }
        var h1 by remember { mutableStateOf(0.dp) }
        // The target is the larger of the two measured heights, whichever page is current. For
        // example, if the link page is 520 dp and the poster page is 610 dp, the box is 610 dp on
        // both tabs. Both heights start at 0 dp, so the first change animates the box open over
        // 250 ms.
        val animatedHeight by animateDpAsState(
            targetValue = maxOf(h0, h1),
            animationSpec = tween(250)
        )
        // The list index doubles as the pager page index: 0 is the link page and 1 the poster
        // page, matching the when below.
        val tabTitles = listOf("分享链接", "分享海报")
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The selected tab follows pagerState.currentPage, so swiping the pager also moves the
            // selection; the empty indicator removes the underline.
            TabRow(selectedTabIndex = pagerState.currentPage,
                modifier = Modifier.background(Color.White),
                indicator = {}) {
                // Tapping a tab starts an animated scroll in the composition's coroutine scope,
                // and the pager state then drives the tab selection.
                tabTitles.forEachIndexed { index, title ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                        text = {
                            Text(
                                title
                            )
                        }
                    )
                }
            }
            LaunchedEffect(pagerState.currentPage) {
            }
            // 测量两页“自然高度”并写入 h0/h1（不撑开首屏）
            MeasureInvitePagesHeights(context) { hh0, hh1 ->
                h0 = hh0; h1 = hh1
            }

            // 真实呈现：用 animatedHeight 固定容器高度
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(animatedHeight),
                contentAlignment = Alignment.TopStart
            ) {
                // matchParentSize gives the pager exactly the animated height. With top alignment,
                // a page shorter than that height leaves blank space below it instead of being
                // centered.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.matchParentSize(),
                    verticalAlignment = Alignment.Top  // 不垂直居中
                ) { page ->
                    when (page) {
                        // Any page index other than 0 falls through to the poster page. Both pages
                        // get the LocalContext, which the share calls later cast to Activity.
                        0 -> ShareLinkPage(context = context)
                        else -> SharePosterPage(context = context)
                    }
                }
            }

            // 空余下沿（可选）
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shows the static invite content and one share button. Column spacing applies around the explicit
 * 8 dp spacer too, so the gap between the icon row and the button is 16 + 8 + 16 = 40 dp.
 */
@Composable
private fun ShareLinkPage(
    context: Context,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top)
    ) {
        // 分享主题
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFFF6F61),
                            Color(0xFFFFC371),
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "边玩边赚 乐享生活",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
        // 分享图片
        Image(
            painter = painterResource(R.mipmap.share_image),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .aspectRatio(1f)
        )
        // 分享图标
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.share_icon_1),
                    contentDescription = null,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "即刻赚钱",
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.share_icon_2),
                    contentDescription = null,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "有趣内容",
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.share_icon_3),
                    contentDescription = null,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "好友双赢",
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )
            }
        }
        // 分享操作
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The link and web object are built at click time, so the user id is the one stored
            // when the button is pressed. share() hands the page to the SDK for the WEIXIN
            // platform.
            Button(
                onClick = {
                    // 构建网页对象
                    val webpageUrl = "https://share.example/auth?spread_id=" + UserManager.getUserIdSync(context)
                    val web = UMWeb(webpageUrl).apply {
                        title = "金乐宝"
                        description = "海量热门短剧随心看，剧情上头停不下来！" +
                                "更有边看边赚金币玩法，看得越多赚得越多，" +
                                "轻松提现秒到账。\n" +
                                "快来一起追剧薅羊毛，快乐与收益两不误！"
                    }
                    Log.d("aaa","activity : " + (context as? Activity))
                    // 发起分享
                    ShareAction(context as Activity)
                        .withMedia(web)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .share()
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF7A00),
                    contentColor = Color.White
                )
            ) { Text("立即分享") }
        }
        // 其他提示
        Text(
            text = "已有超过60万用户正在使用",
            color = Color(0xFF9AA0A6),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows the poster and two equal-width buttons. Both buttons act on the same bitmap instance that
 * is displayed.
 */
@Composable
private fun SharePosterPage(
    context: Context,
    modifier: Modifier = Modifier
) {
    // The poster is fetched during composition without remember, so every composition of this page
    // goes through the cache file: the first call builds and writes it, and later calls decode it
    // from disk.
    val posterBmp = getOrCreatePosterWithQr(context = context)

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            bitmap = posterBmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight(1f), so they split the row equally. For example, a 360 dp
            // row minus 32 dp padding and the 12 dp spacer leaves 316 dp, so each button is 158 dp
            // wide.
            Button(
                onClick = { shareImage(context, posterBmp) },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF7A00),
                    contentColor = Color.White
                )
            ) { Text("分享海报") }
            Spacer(Modifier.width(12.dp))
            Button(
                onClick = { saveImageToGallery(context, posterBmp) },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1677FF),
                    contentColor = Color.White
                )
            ) { Text("保存到相册") }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

// 用 SubcomposeLayout 仅做“测量”，不撑开布局
@Composable
private fun MeasureInvitePagesHeights(
    context: Context,
    onHeights: (Dp, Dp) -> Unit
) {
    // Density converts the measured pixel heights to dp; for example, 1500 px at density 2.75 is
    // about 545 dp.
    val density = LocalDensity.current
    // Each page is composed under its own slot id, "p0" or "p1", and measured with the incoming
    // constraints, so each height is taken at the sheet's real width. Index [0] takes each page's
    // single root Column.
    SubcomposeLayout { constraints ->
        val page0 = subcompose("p0") {
            ShareLinkPage(
                context = context
            )
        }[0].measure(constraints)
        val page1 = subcompose("p1") {
            SharePosterPage(
                context = context
            )
        }[0].measure(constraints)
        // The callback runs inside the measure pass and writes the parent's h0/h1 state. Once the
        // measured values stop changing, those writes settle.
        with(density){ onHeights(page0.height.toDp(), page1.height.toDp()) }
        // Reporting a 0×0 size keeps this measuring node from taking any room in the parent
        // Column.
        layout(0, 0) { /* 不放置测量组合 */ }
    }
}

/**
 * Returns the poster with the QR code drawn in its bottom-right corner, taken from the cache file
 * when one exists and built and written otherwise.
 */
private fun getOrCreatePosterWithQr(context: Context): Bitmap {
    val postersDir = File(context.cacheDir, "posters")
    if (!postersDir.exists()) postersDir.mkdirs()

    // A missing user id becomes 0 in the file name only; the QR content below reads the id again.
    val uid = UserManager.getUserIdSync(context) ?: 0
    // The file name holds both the user id and the version code, so another user or another app
    // version builds a new file instead of reusing an existing one.
    val file = File(postersDir, "poster_qr_v2_${uid}_${UtilApp.getVersionCode(context)}.png")
    if (file.exists()) return BitmapFactory.decodeFile(file.absolutePath)

    // 生成二维码（大一点，后面再缩放到底板）
    val logo = BitmapFactory.decodeResource(context.resources, R.mipmap.logo)
    // The QR code is rendered at 320 px with the logo in its center, then scaled down onto the
    // poster.
    val qr = generateQrBitmap(
        content = "https://share.example/auth?spread_id=${UserManager.getUserIdSync(context)}",
        size = 320,
        logo = logo
    )

    // 装配到底板
    val poster = BitmapFactory.decodeResource(context.resources, R.mipmap.app_share_image)
        .copy(Bitmap.Config.ARGB_8888, true)
    // The decoded resource is copied as a mutable ARGB_8888 bitmap so the canvas can draw onto it.
    val canvas = Canvas(poster)

    // Margin and QR size both scale with the poster width. For a 1080×1920 poster, the margin is
    // 86, the QR is 270, and its top-left is at (724, 1564), so the code sits 86 px from both the
    // right and bottom edges.
    val margin = poster.width.times(0.08f).toInt()
    val qrSize = poster.width.times(0.25f).toInt()
    val qrScaled = Bitmap.createScaledBitmap(qr, qrSize, qrSize, true)
    val left = poster.width - qrSize - margin
    val top = poster.height - qrSize - margin

    // 简单嵌入
    val paint = Paint()
    canvas.drawBitmap(qrScaled, left.toFloat(), top.toFloat(), paint)

    // 保存到文件
    FileOutputStream(file).use { out ->
        poster.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    // Returns the in-memory bitmap just written, so the first call skips decoding the file.
    return poster
}

// 生成二维码 Bitmap，可选 logo
@Throws(WriterException::class)
private fun generateQrBitmap(
    content: String,
    size: Int,
    logo: Bitmap? = null
): Bitmap {
    // A one-module quiet zone keeps the code tight to its border. Level H is the highest QR
    // error-correction level, which lets the code still scan with the logo covering its center.
    val hints = Hashtable<EncodeHintType, Any>()
    hints[EncodeHintType.MARGIN] = 1
    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
    // The writer scales the modules to fill a size × size matrix, so every matrix cell maps to one
    // bitmap pixel below.
    val matrix: BitMatrix = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, size, size, hints
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Each set cell becomes a black pixel and each unset cell a white pixel, written one pixel at
    // a time.
    for (x in 0 until size) {
        for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    // A null or recycled logo is skipped, leaving a plain black-and-white code.
    logo?.takeIf { !it.isRecycled }?.let {
        val canvas = Canvas(bmp)
        // 保证 logo 为 ARGB_8888
        val safe = if (it.config != Bitmap.Config.ARGB_8888) it.copy(Bitmap.Config.ARGB_8888, false) else it
        // Worked example at size 320: logoSize = 70, boxSize = 89, box spans 115.5 to 204.5 on
        // both axes with a 14.24 px corner radius, and the logo's top-left is at (125, 125).
        val logoSize = (size * 0.22f).toInt()      // logo 边长为二维码的 22%
        val boxSize = (logoSize * 1.28f).toInt()    // 白底比 logo 大一圈
        // 用纯白底铺一个圆角矩形
        val box = RectF(
            (size.minus(boxSize) / 2f),
            (size.minus(boxSize) / 2f),
            (size.minus(boxSize) / 2f + boxSize),
            (size.minus(boxSize) / 2f + boxSize)
        )
        // The white rounded box is drawn first so the logo sits on a clean backing instead of on
        // QR modules.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
        canvas.drawRoundRect(box, boxSize * 0.16f, boxSize * 0.16f, p)
        // 再把 logo 居中贴上去
        val safeScaled = Bitmap.createScaledBitmap(safe, logoSize, logoSize, true)
        val left = (size - logoSize) / 2f
        val top = (size - logoSize) / 2f
        // The scaled logo is drawn centered over the white box, which is larger, leaving a white
        // border around it.
        canvas.drawBitmap(safeScaled, left, top, null)
    }
    return bmp
}

// ====== 图片分享相关 ======
private fun shareImage(context: Context, bitmap: Bitmap) {
    // Writes to a fixed cache file name, so each share overwrites the previous poster file before
    // the SDK reads it.
    val imagePath = File(context.cacheDir, "share_poster.png")
    FileOutputStream(imagePath).use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }

    // 创建图片对象
    val image = UMImage(context, imagePath).apply {
        title = "金乐宝"
        setThumb(UMImage(context, R.mipmap.share_logo))
        description = "海量热门短剧随心看，剧情上头停不下来！" +
                "更有边看边赚金币玩法，看得越多赚得越多，" +
                "轻松提现秒到账。\n" +
                "快来一起追剧薅羊毛，快乐与收益两不误！"
    }

    // 分享到微信好友
    ShareAction(context as Activity)
        .withMedia(image)
        .setPlatform(SHARE_MEDIA.WEIXIN)
        .share()
}
/**
 * Inserts a pending MediaStore image, writes the PNG into it, then clears the pending flag so the
 * image becomes visible in the gallery.
 */
private fun saveImageToGallery(context: Context, bitmap: Bitmap) {
    val resolver = context.contentResolver
    val contentValues = ContentValues().apply {
        // The millisecond timestamp in the display name keeps repeated saves from sharing one
        // name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "jinlebao_poster_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/jinlebao")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    // If the insert returns null, nothing is written and no toast is shown.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
    if (uri != null) {
        resolver.openOutputStream(uri)?.use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // The values are cleared before the update so that only IS_PENDING changes, from 1 to 0.
        contentValues.clear()
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, contentValues, null, null)
        // The success toast appears once the pending flag is cleared.
        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
    }
}
