/*
 * Shows a paged list of reward records fetched from ApiRepository.rewardList and loads more as the
 * user scrolls near the bottom. RewardListScreen keeps the page number, total page count, loading
 * flag and the records gathered so far in Compose state. loadPage runs once at start and then from
 * a scroll watcher, and its callback updates the total page count and the list, then clears
 * loading. Both callers check loading first, so a new page is not requested while one is pending.
 * RewardRow draws each record as a fixed label, its time and its amount.
 */
package com.zentaro.jlb.app.ui.mine

import android.content.Context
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.vo.RewardListVO
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RewardListScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val pageSize = 20

    // Both start at 1 so the first call passes the `p > totalPage` check; the first successful
    // response then sets the real total.
    var page by remember { mutableStateOf(1) }
    var totalPage by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(listOf<RewardListVO>()) }

    fun loadPage(p: Int) {
        // Drops the call while a request is pending, so a scroll event cannot start a second one.
        if (loading) return
        if (p > totalPage) return
        loading = true
        val params = mutableMapOf<String, Any>()
        // Falls back to "0" when no user id is available, so the request still carries a uid.
        val uid = UserManager.getUserIdSync(context) ?: "0"
        params["uid"] = uid.toString()
        params["page"] = p
        params["limit"] = pageSize
        ApiRepository.rewardList(params) { result ->
            when (result) {
                is ApiResult.Success -> {
                    totalPage = result.data.totalPage
                    // Page 1 replaces the list, and later pages are appended; e.g. page 2 with 20
                    // rows after page 1 gives 40 rows.
                    items.value = if (p == 1) result.data.list else items.value + result.data.list
                }
                is ApiResult.Error -> {
                    Log.d("RewardList", "load error: ${result.message}")
                    // The failed page is asked for again on the next trigger.
                    if (p > 1) page = p - 1
                }
            }
            // Cleared after success and after error alike; if it stayed true, no further page
            // could load.
            loading = false
        }
    }

    // initial load
    LaunchedEffect(Unit) { loadPage(page) }

    // detect reach bottom
    LaunchedEffect(listState) {
        snapshotFlow {
            // Pairs the last visible index with the item count; distinctUntilChanged then reacts
            // only when either value changes.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            last to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest { (last, total) ->
                if (!loading && page < totalPage && last != null) {
                    // Triggers within three items of the end; with 20 rows plus the spacer, total
                    // is 21, so last index 18 or higher loads the next page.
                    if (last >= total - 3) {
                        // The page is advanced before the request; the error branch in loadPage
                        // steps it back so the same page is tried again.
                        page += 1
                        loadPage(page)
                    }
                }
            }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("打赏记录") }, navigationIcon = { IconButton(onClick = onBack) { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回") } })
    }) { innerPadding ->
        if (!loading && items.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                Text("暂无数据", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Uses the same listState the scroll watcher reads, so its indices and counts describe
            // this list.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding), state = listState) {
                itemsIndexed(items.value) { _, vo ->
                    RewardRow(vo)
                }
                // The spacer counts toward totalItemsCount, which is part of the near-end check
                // above.
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

@Composable
private fun RewardRow(vo: RewardListVO) {
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                // The label is the same for every record and does not depend on any field of vo.
                val typeName = "激励广告"
                Text(typeName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = vo.createTime, style = TextStyle(color = Color(0xFF666666), fontSize = 12.sp))
            }
            Text(text = "+${vo.actRewardAmount}金币", color = Color(0xFFFF9500), style = MaterialTheme.typography.bodyLarge)
        }
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))
    }
}
