/*
 * Shows a team member list that is fetched from the API one page at a time. The first effect
 * requests page 1. A second effect watches the scroll position and asks for the next page when the
 * last visible row nears the end. Both paths go through loadPage, which shares the page,
 * totalPage, loading and items state with the scroll watcher, and the loading flag blocks a new
 * request while one is in flight. PeopleRow draws each member, and a placeholder text replaces the
 * list when nothing is loading and there are no rows.
 */
package com.zentaro.jlb.app.ui.mine

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.vo.PeopleListVO
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 团队列表页面
 * - 无限滚动：接近底部 3 条开始加载下一页
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleListScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // page holds the last page requested. totalPage starts at 1, so only page 1 can load until the
    // first response reports the real count. These values use remember, so they reset whenever the
    // screen leaves composition.
    var page by remember { mutableStateOf(1) }
    var totalPage by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<PeopleListVO>>(emptyList()) }

    val limit = 20

    // Requests one page; page 1 replaces the list, later pages are appended
    fun loadPage(target: Int) {
        // Returns early while a request is in flight or when the target is past the known last
        // page.
        if (loading || target > totalPage) return
        loading = true
        // uid falls back to "0" when no user id is stored.
        val params = mutableMapOf<String, Any>("uid" to (UserManager.getUserIdSync(context) ?: "0").toString(), "page" to target, "limit" to limit)
        ApiRepository.peopleList(params) { result ->
            when (result) {
                is ApiResult.Success -> {
                    // The server's page count becomes the upper bound that both the scroll trigger
                    // and the loadPage guard check.
                    totalPage = result.data.totalPage
                    items = if (target == 1) result.data.list else (items + result.data.list)
                }
                is ApiResult.Error -> {
                    Log.d("PeopleList", "load error: ${result.message}")
                    // The failed page is asked for again on the next trigger.
                    if (target > 1) page = target - 1
                }
            }
            // loading is cleared on both outcomes, after the list is updated, so the placeholder
            // check and the scroll guard see the new state together.
            loading = false
        }
    }

    LaunchedEffect(Unit) {
        loadPage(page)
    }

    // Keyed on the remembered listState, so the collector starts once and keeps running while the
    // screen is composed.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // totalItemsCount includes the trailing spacer item. With 20 rows loaded the total is
            // 21, so the trigger fires once the last visible index reaches 18.
            info?.index to listState.layoutInfo.totalItemsCount
        }.distinctUntilChanged().collectLatest { (last, total) ->
            if (loading || page >= totalPage || last == null || last < total - 3) return@collectLatest
            // page advances before the request is sent, which is why the error branch steps it
            // back.
            page += 1
            loadPage(page)
        }
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text("团队列表") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        if (!loading && items.isEmpty()) {
            // This is reached only when no request is running, so during the first load an empty
            // LazyColumn shows instead of this text.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("暂无数据", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                itemsIndexed(items) { _, vo -> PeopleRow(vo) }
                // The trailing spacer adds bottom space and is counted in totalItemsCount, which
                // the scroll trigger reads.
                item { Spacer(Modifier.height(20.dp)) }
            }
        }
    }
}

@Composable
private fun PeopleRow(vo: PeopleListVO) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val context = LocalContext.current
            // A 48dp corner radius on a 48dp image is clamped to half the size, so the avatar
            // draws as a circle.
            AsyncImage(
                model = ImageRequest.Builder(context).data(vo.avatar).crossfade(true).build(),
                contentDescription = vo.nickname,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(48.dp))
            )
            // weight(1f) takes the remaining width, which pushes the team count to the end of the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(vo.nickname, fontWeight = FontWeight.Bold, style = TextStyle(color = Color(0xFF333333), fontSize = 16.sp))
                Spacer(Modifier.height(1.dp))
                Text(vo.time, style = TextStyle(color = Color(0xFF999999), fontSize = 12.sp))
            }
            Text("团队 ${vo.childCount}人", style = TextStyle(color = Color(0xFF666666), fontSize = 14.sp))
        }
        // The divider sits under each row inside its Column and adds to the 12dp spacing between
        // list items.
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
    }
}
