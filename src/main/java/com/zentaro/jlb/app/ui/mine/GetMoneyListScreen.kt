/*
 * Shows a paged list of withdrawal records loaded through ApiRepository.extractRecordList, twenty
 * per request. GetMoneyListScreen keeps the requested page, totalPage, a loading flag and the
 * accumulated items in remembered Compose state. One effect loads the first page after a short
 * delay, and another watches the list's scroll position and asks for the next page near the end.
 * Each request's callback replaces or appends items and clears the flags, and those flags choose
 * between a spinner, an empty message and the list. GetMoneyRow draws one record.
 */
package com.zentaro.jlb.app.ui.mine

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.GetMoneyListResult
import com.zentaro.jlb.app.bean.vo.GetMoneyListVO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GetMoneyListScreen(onBack: () -> Unit = {}) {
    val listState = rememberLazyListState()
    val ctx = LocalContext.current
    // The page most recently requested; the scroll collector increments it before each load after
    // the first.
    var page by remember { mutableStateOf(1) }
    // Starts at 1, so only page one can load until a successful response reports the real page
    // count.
    var totalPage by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    // Stays true until the first response arrives, whether it succeeds or fails, and selects the
    // full-screen spinner.
    var initialLoading by remember { mutableStateOf(true) }
    var items by remember { mutableStateOf(emptyList<GetMoneyListVO>()) }

    // Skips the request while another is in flight or when targetPage is past totalPage, for
    // example targetPage 4 with totalPage 3; all state changes happen later in the callback.
    fun loadPage(limit: Int, targetPage: Int) {
        if (loading) return
        if (targetPage > totalPage) return
        loading = true

        val param = mutableMapOf<String, Any>().apply {
            put("page", targetPage)
            put("limit", limit)
        }

        ApiRepository.extractRecordList(param) { result ->
            when (result) {
                is ApiResult.Success<GetMoneyListResult> -> {
                    val data = result.data
                    val entries = data.list
                    // A null or empty list leaves both items and totalPage untouched, so an empty
                    // later page ends growth without clearing what is shown.
                    if (!entries.isNullOrEmpty()) {
                        totalPage = data.totalPage
                        // Page one replaces the list, and later pages append; with 20 items
                        // already shown, a second page of 20 gives 40.
                        items = if (targetPage == 1) {
                            entries
                        } else {
                            items + entries
                        }
                    }
                }
                is ApiResult.Error -> {
                    // The error is only logged; the screen shows no message for it.
                    Log.d("CommissionList", "load error: ${result.message}")
                    // The failed page is asked for again on the next trigger.
                    if (targetPage > 1) page = targetPage - 1
                }
            }
            // Both flags are cleared on every outcome so scrolling can trigger again and the empty
            // view can appear after a failed first load.
            loading = false
            initialLoading = false
        }
    }

    LaunchedEffect(Unit) {
        // The first request waits 300 ms; page is still 1 here.
        delay(300)
        loadPage(20, page)
    }

    LaunchedEffect(listState) {
        // snapshotFlow re-reads layoutInfo whenever layout changes and emits the last visible
        // index paired with the item count, and distinctUntilChanged drops repeats.
        snapshotFlow {
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            val total = listState.layoutInfo.totalItemsCount
            // The count includes the trailing spacer item, so 20 rows give 21 items with indices 0
            // to 20, and index 18 (21 minus 3) being visible triggers the next page.
            lastVisibleIndex to total
        }
            .distinctUntilChanged()
            .collectLatest { (lastIndex, total) ->
                // Load the next page when the last visible item is within 3 of the end
                if (!loading && page < totalPage && lastIndex != null && lastIndex >= total - 3) {
                    // The page is raised before the call, so the request uses the new value; the
                    // page < totalPage check keeps loadPage's own bound from being hit here.
                    page++
                    loadPage(20, page)
                }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("提现列表") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(painter = painterResource(R.mipmap.return_pic), contentDescription = "返回") } }
            )
        }
    ) { padding ->
        when {
            // Checked in order: spinner until the first response, then the empty message only when
            // idle with no items, otherwise the list.
            initialLoading -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            !loading && items.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Text("暂无数据", style = MaterialTheme.typography.bodyMedium)
                }
            }
            else -> {
                // listState is attached only to this list, so while the spinner or empty message
                // shows there is no last visible index and the collector requests nothing.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    itemsIndexed(items) { _, vo ->
                        GetMoneyRow(vo)
                    }

                    // This extra item adds bottom space and is also counted in totalItemsCount by
                    // the scroll threshold.
                    item {
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * 单行展示（可复用）
 */
@Composable
private fun GetMoneyRow(vo: GetMoneyListVO) {
    // Lays out one record as a header row, an optional QR image and label/value rows, ending with
    // a divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行：昵称 和 提现方式（右侧）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Falls back from nickName to realName, then to "-" when both are null.
            Text(
                text = vo.nickName ?: vo.realName ?: "-",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            // Two known extractType codes get display labels, other codes are shown as they are,
            // and a null code shows "-".
            Text(
                text = when (vo.extractType) {
                    "weixin" -> "微信"
                    "alipay" -> "支付宝"
                    else -> vo.extractType
                } ?: "-",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF666666)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The image and its spacing appear only for a non-blank qrcodeUrl; a fixed drawable is
        // shown while loading and on failure.
        if (!vo.qrcodeUrl.isNullOrBlank()) {
            val context = LocalContext.current
            val imageRequest = ImageRequest.Builder(context)
                .data(vo.qrcodeUrl)
                .crossfade(true)
                .build()

            // Fixed at 140 dp tall across the full width, with rounded corners from the clip.
            AsyncImage(
                model = imageRequest,
                contentDescription = "收款码",
                modifier = Modifier.Companion
                    .fillMaxWidth() // 占满宽度
                    .clip(RoundedCornerShape(8.dp))
                    .height(140.dp),
                placeholder = painterResource(R.mipmap.avatar_placeholder),
                error = painterResource(R.mipmap.avatar_placeholder)
            )

            Spacer(modifier = Modifier.height(8.dp))
        }

        // 第四行：提现金额
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "提现金额",
                color = Color(0xFF888888)
            )
            Text(
                text = "¥${vo.extractPrice}",
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // 第五行：创建时间
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "提现时间",
                color = Color(0xFF888888)
            )
            Text(
                text = vo.createTime,
                color = Color(0xFF666666)
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // 第六行：状态（状态文本 + 颜色、失败原因）
        val (statusText, statusColor) = when (vo.status) {
            // Codes 1, 0 and -1 map to a label and color; any other code shows its number in grey.
            1 -> "已提现" to Color(0xFF2DBF4E) // 已提现 - 绿色
            0 -> "审核中" to Color(0xFFFFA000) // 审核中 - 橙色
            -1 -> "未通过" to Color(0xFFD9534F)  // 未通过 - 红色
            else -> "${vo.status}" to Color(0xFF666666)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "状态", color = Color(0xFF888888))
            Text(text = statusText, color = statusColor, fontWeight = FontWeight.Bold)
        }

        // 若失败，显示失败原因（如果有）
        if (vo.status == -1 && !vo.failMsg.isNullOrBlank()) {
            // The reason line appears only when the status is -1 and failMsg is non-blank, so
            // other statuses never show it.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "原因：${vo.failMsg}",
                color = Color(0xFFD9534F),
                style = TextStyle(fontSize = 12.sp)
            )
        }

        // Bottom spacing inside the padded column, then a light 1 dp divider separating this
        // record from the next.
        Spacer(modifier = Modifier.height(12.dp))
        // 分割线
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
    }
}
