/*
 * Shows a paged ranking list in Compose, keeping the page number, total pages, loading flags and
 * loaded entries in remembered state. One effect requests page one when the screen first composes,
 * and a second watches the list layout and asks for the next page when the last visible entry
 * nears the end. Both go through loadPage, which calls ApiRepository.rank and, in the callback,
 * replaces or extends the entries and clears the loading flags. The Scaffold picks a spinner, an
 * empty message or the list from those flags, drawing each entry with RankRow.
 */
package com.zentaro.jlb.app.ui.mine

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.R
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.vo.RankListVO
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 排行榜列表 Compose。
 *
 * - 首屏加载第 1 页，滚动到底加载下一页（页码 +1）。
 * - 用 snapshotFlow 检测滚动位置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RankListScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val page = remember { mutableStateOf(1) }
    // Starts at 1, so the scroll check page < totalPage stays false until the first successful
    // response stores the real total.
    val totalPage = remember { mutableStateOf(1) }
    val loading = remember { mutableStateOf(false) }
    // Only ever goes from true to false, so the spinner is shown only until the first response of
    // any kind.
    val initialLoading = remember { mutableStateOf(true) }
    val items = remember { mutableStateOf<List<RankListVO>>(emptyList()) }


    // 加载单页（防重复 + 超过总页数不加载）
    fun loadPage(target: Int,limit:Int=20 ) {
        // An early return here leaves both flags untouched, so a skipped call never hides the
        // spinner or ends a load in progress.
        if (loading.value || target > totalPage.value) return
        loading.value = true
        val query = linkedMapOf<String, Any>(
            "page" to target ,
            "limit" to limit ,
        )
        ApiRepository.rank(query) { r ->
            when (r) {
                is ApiResult.Success -> {
                    val res = r.data
                    // The total is refreshed on every success, so each response decides how far
                    // scrolling may still page.
                    totalPage.value = res.totalPage
                    // Page 1 replaces the list and any later page is appended, so 20 loaded
                    // entries plus a second page of 20 gives 40.
                    items.value = if (target == 1) res.list else items.value + res.list
                }
                is ApiResult.Error -> {
                    Log.d("CommissionList", "load error: ${r.message}")
                    // The failed page is asked for again on the next trigger.
                    if (target > 1) page.value = target - 1
                }
            }
            // Runs for both outcomes, so a failed request does not leave loading stuck at true and
            // block every later page.
            loading.value = false
            initialLoading.value = false
        }
    }

    // 初始加载第 1 页
    LaunchedEffect(Unit) { loadPage(page.value,20) }

    // 滚动到底加载下一页
    LaunchedEffect(listState) {
        snapshotFlow {
            // The index is null while no item is laid out, for example when the spinner or empty
            // text is shown instead of the list.
            val lastIdx = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            // The trailing empty item counts toward totalItemsCount, so with 40 entries the total
            // is 41 and the threshold is 38. A last visible index of 37 does nothing, while 38
            // triggers page 3.
            lastIdx to listState.layoutInfo.totalItemsCount
        }.distinctUntilChanged().collectLatest { (lastIdx, total) ->
            // 距末尾 3 项以内即视为到底
            if (!loading.value && page.value < totalPage.value && lastIdx != null && lastIdx >= total - 3) {
                // The page counter is advanced before the request, so the same page number is not
                // sent again by a later scroll event unless that request fails.
                page.value = page.value + 1
                // Reads the counter just advanced above. loadPage may still drop the request if
                // the target exceeds totalPage.
                loadPage(page.value,20)
            }
        }
    }

    // The order of the cases matters: the spinner wins over everything, and the empty text appears
    // only when no load is running.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("返回") }
                },
            )
        },
    ) { innerPadding ->
        when {
            // 首次加载
            initialLoading.value -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // 空态
            !loading.value && items.value.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) { Text("暂无数据", style = MaterialTheme.typography.bodyMedium) }

            // 正常列表
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The index is ignored, and each entry gets the same row layout.
                itemsIndexed(items.value) { _, item -> RankRow(item) }
                // 列表尾部 item
                item { }
            }
        }
    }
}

/**
 * Draws one ranking entry as an avatar, the nickname and the team count in a row, followed by a
 * thin divider.
 */
@Composable
private fun RankRow(item: RankListVO) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp corner radius on a 48dp box clips the avatar to a circle, and one placeholder
            // image serves both while loading and on failure.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.avatar)
                    .crossfade(true)
                    .build(),
                contentDescription = item.nickname ?: "",
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(48.dp)),
                placeholder = painterResource(R.mipmap.avatar_placeholder),
                error = painterResource(R.mipmap.avatar_placeholder),
            )

            // weight(1f) lets the nickname take all leftover width, pushing the team count to the
            // end, and a long name is cut to one ellipsized line.
            Text(
                text = item.nickname ?: "-",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Text(
                text = "团队 ${item.spreadCount}人",
                style = TextStyle(
                    color = Color(0xFF666666),
                    fontSize = 14.sp
                ),
            )
        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
    }
}
