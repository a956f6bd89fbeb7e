/*
 * Shows a paginated list of commission records beneath a summary card of coin balances.
 * CommissionListScreen keeps everything in remembered Compose state: page counters, an in-flight
 * flag, the accumulated records and three balance strings. After a 300 ms delay one effect
 * requests page 1 and the balances; a second effect watches the list layout and requests the next
 * page once the last list entry is visible. The API callbacks write straight into that state,
 * which decides whether a spinner, an empty message or the list is drawn. CommissionRow draws one
 * record with avatar, title tag, signed amount and status badge.
 */
package com.zentaro.jlb.app.ui.mine

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.CommissionListResult
import com.zentaro.jlb.app.bean.GetMoneyInfoResult
import com.zentaro.jlb.app.bean.vo.CommissionListVO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 佣金明细页
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommissionListScreen(onBack: () -> Unit = {}, onMoneyClick: () -> Unit = {}) {
    val context = LocalContext.current
    // Shared by the LazyColumn and the paging effect below, which reads its layout info to detect
    // the end of the list.
    val listState = rememberLazyListState()
    // Pages are 1-based; this holds the last page requested, stepped back when that request fails.
    var page by remember { mutableStateOf(1) }
    // Starts at 1 so the first loadPage(1) passes the range guard before any response has arrived;
    // afterwards it is overwritten by each successful response.
    var totalPage by remember { mutableStateOf(1) }
    // Single in-flight guard: loadPage refuses to start while it is true and the scroll collector
    // skips its checks, so at most one list request runs at a time.
    var loading by remember { mutableStateOf(false) }
    // Stays true until the first list response, success or error, comes back; while true the
    // spinner is shown and scroll paging is suppressed.
    var initialLoading by remember { mutableStateOf(true) }
    // Page 1 replaces this list and later pages are appended to it, so it holds every record
    // loaded so far in request order.
    var items by remember { mutableStateOf(emptyList<CommissionListVO>()) }
    // Sent to the server as "limit" for every page.
    val pageSize = 20
    // Balances are kept as strings and parsed with toFloat only when drawn; each defaults to "0"
    // so the sums work before or without a response.
    var commissionCount by remember { mutableStateOf("0") }
    var brokenCommission by remember { mutableStateOf("0") }
    var invalidCommission by remember { mutableStateOf("0") }
    // Drives the summary card: LOADING shows "-", ERROR shows "---", and only SUCCESS shows the
    // amounts.
    var isUserDataLoading by remember { mutableStateOf(LoadingState.LOADING) }

    // Does not change page itself; callers set page first, and the error branch steps it back.
    // Example: with totalPage 3, loadPage(4) returns at once without a request.
    fun loadPage(target: Int) {
        if (loading || target > totalPage) return
        // Set before the request so that further layout emissions arriving while the response is
        // pending cannot start a duplicate request.
        loading = true
        val params = mutableMapOf<String, Any>(
            "page" to target,
            "limit" to pageSize
        )
        // The callback writes the result directly into the screen's state variables, which
        // recomposes the screen.
        ApiRepository.commissionList(params) { res: ApiResult<CommissionListResult> ->
            when (res) {
                is ApiResult.Success -> {
                    val data = res.data
                    // Taken from every successful response, even one whose list is empty.
                    totalPage = data.totalPage
                    val list = data.list
                    // A null or empty list leaves items untouched; an empty first page therefore
                    // ends in the "暂无数据" message.
                    if (!list.isNullOrEmpty()) {
                        totalPage = data.totalPage
                        // Example: 20 records loaded, page 2 returns 15, so items grows to 35; a
                        // page-1 response instead replaces whatever was there.
                        items = if (target == 1) list else items + list
                    }
                }

                is ApiResult.Error -> {
                    // The error is only logged; items and totalPage keep their previous values.
                    Log.d("CommissionList", "load error: ${res.message}")
                    // The failed page is asked for again on the next trigger.
                    if (target > 1) page = target - 1
                }
            }
            // Cleared in both branches so the next page can be requested; clearing initialLoading
            // on error too means a failed first page shows the empty message rather than a spinner
            // forever.
            loading = false
            initialLoading = false
        }
    }

    // Fetches the balances with type 2. Success fills the three strings, using "0" for missing
    // fields; error only marks ERROR, so the strings keep their "0" defaults.
    fun getExtractUserData() {
        val accountParams = mutableMapOf<String, Any>(
            "type" to 2
        )
        ApiRepository.extractUser(accountParams) { response ->
            when (response) {
                is ApiResult.Success<GetMoneyInfoResult> -> {
                    // State and values are set in the same callback, so the card switches to the
                    // amounts together with the new numbers.
                    isUserDataLoading = LoadingState.SUCCESS
                    commissionCount = response.data.commissionCount ?: "0"
                    brokenCommission = response.data.brokenCommission ?: "0"
                    invalidCommission = response.data.invalidCommission ?: "0"
                }

                is ApiResult.Error -> {
                    isUserDataLoading = LoadingState.ERROR
                }
            }

        }
    }

    // 页面初始化时延后触发一次列表与佣金数据加载
    LaunchedEffect(Unit) {
        // page is still 1 here, so this requests the first page; the balance request is sent right
        // after without waiting for the list response.
        delay(300L)
        loadPage(page)
        getExtractUserData()
    }
    // Keyed on listState, which is remembered, so this collector runs once for the lifetime of the
    // screen.
    LaunchedEffect(listState) {
        snapshotFlow {
            // The pair is recomputed whenever the layout changes; distinctUntilChanged drops
            // repeats, so a check skipped for loading is only redone when the pair next changes.
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            lastVisibleItem?.index to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest { (lastIndex, totalCount) ->
                if (loading) return@collectLatest
                // No paging until the first page has answered, so the initial load and a scroll
                // trigger cannot both request page 1 or 2.
                if (initialLoading) return@collectLatest
                // totalCount is 0 before the LazyColumn has been laid out.
                if (totalCount == 0) return@collectLatest
                // totalCount includes the header card and the trailing spacer, so with 20 records
                // it is 22 and the trigger needs index 21 (the spacer) visible. Example: page 1,
                // totalPage 3, spacer visible, so page becomes 2.
                if (lastIndex != null && lastIndex >= (totalCount - 1) && page < totalPage) {
                    // Incremented before the request; if that request fails, loadPage's error
                    // branch moves it back so the same page is asked for again.
                    page += 1
                    loadPage(page)
                }
            }
    }

    // The body has three branches: spinner during the first load, empty message when nothing was
    // loaded, otherwise the list with header.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("佣金明细") },
                navigationIcon = {
                    TextButton(
                        onClick = onBack,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Icon(
                            painter = painterResource(id = com.zentaro.jlb.app.R.drawable.back),
                            contentDescription = "返回",
                            modifier = Modifier.requiredSize(height = 20.dp, width = 20.dp),
                            tint = Color.Unspecified
                        )
                        Text(
                            text = "返回",
                            modifier = Modifier.padding(start = 4.dp),
                            style = TextStyle(
                                fontSize = 16.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 24.sp
                            ), color = Color(0xff222222)
                        )
                    }
                }
            )
        }
    ) { padding ->
        if (initialLoading) {
            // Shown only until the first list response arrives.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (!loading && items.isEmpty()) {
            // Reached when no request is running and no records exist, either after an empty first
            // page or after a failed one.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "暂无数据", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Items are the header card, one CommissionRow per record, then a spacer; the paging
            // effect counts all of them.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // Example: commissionCount "10.5", brokenCommission "2", invalidCommission "1"
                    // gives unavailable 3.00 and total 13.50. String.toFloat throws
                    // NumberFormatException for text that is not a number.
                    val unavailable = invalidCommission.toFloat() + brokenCommission.toFloat()
                    val total = commissionCount.toFloat() + brokenCommission.toFloat() + invalidCommission.toFloat()

                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp), elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        Column(modifier = Modifier.background(Color.White)) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    painter = painterResource(id = com.zentaro.jlb.app.R.drawable.hp_icon_jinbi),
                                    contentDescription = "",
                                    modifier = Modifier.size(48.dp),
                                    tint = Color.Unspecified
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(8.dp)
                                ) {
                                    Text(
                                        fontSize = 14.sp,
                                        text = "当前金币",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Spacer(Modifier.height(8.dp))

                                    // Amounts are drawn only once getExtractUserData has
                                    // succeeded.
                                    if (isUserDataLoading == LoadingState.LOADING) {
                                        Text(
                                            text = "-",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    } else if (isUserDataLoading == LoadingState.ERROR) {
                                        Text(
                                            text = "---",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    } else {
                                        Text(
                                            fontSize = 14.sp,
                                            text = "可提现:${String.format("%.2f", commissionCount.toFloat())}金币",
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            fontSize = 14.sp,
                                            text = ("不可提现:${String.format("%.2f", unavailable)}金币"),
                                            style = TextStyle(color = Color(0xffff3b30))
                                        )
                                        Spacer(Modifier.height(8.dp))
                                        HorizontalDivider(
                                            thickness = 1.dp,
                                            color = MaterialTheme.colorScheme.outline
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            fontSize = 14.sp,
                                            text = ("总计:${String.format("%.2f", total)}金币"),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Spacer(Modifier.height(8.dp))
                                    }
                                }
                                // The only clickable element on the card; tapping it calls
                                // onMoneyClick.
                                Icon(
                                    painter = painterResource(id = com.zentaro.jlb.app.R.drawable.arrow_right),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .clickable {
                                            onMoneyClick()
                                        }
                                        .size(24.dp), tint = Color.Unspecified
                                )
                            }
                            // Column headings for the record rows that follow the card.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        Color(0xfff4f8fc)
                                    )
                                    .padding(horizontal = 24.dp, vertical = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "佣金明细",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Spacer(modifier = Modifier.weight(1f))
                                Text(
                                    text = "价格/操作时间",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
                // Items are passed without keys, so rows are identified by position.
                itemsIndexed(items) { index, vo ->
                    CommissionRow(vo)
                }
                // Trailing spacer; it is the last entry whose visibility triggers the next page.
                item {
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Draws one commission record: avatar, title tag, user name and time on the left, signed amount
 * and optional status badge on the right, with a divider below.
 */
@Composable
private fun CommissionRow(
    vo: CommissionListVO
) {
    // Type 2 records are shown as deductions with "-" and red; every other type shows "+" in
    // orange.
    val symbol = if (vo.type == 2) "-" else "+"
    Column(modifier = Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Needed by ImageRequest.Builder to build the avatar request.
            val context = LocalContext.current

            // Avatar
            val avatarModel = ImageRequest.Builder(context)
                .data(vo.avatar)
                .crossfade(true)
                .build()
            // The same placeholder image is used while loading and when the avatar fails to load.
            val placeholderPainter = painterResource(com.zentaro.jlb.app.R.mipmap.avatar_placeholder)
            val errorPainter = painterResource(com.zentaro.jlb.app.R.mipmap.avatar_placeholder)
            // A corner radius equal to the 48 dp size makes the avatar circular.
            AsyncImage(
                model = avatarModel,
                contentDescription = vo.userName ?: "",
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(48.dp)),
                placeholder = placeholderPainter,
                error = errorPainter
            )
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = vo.title,
                        modifier = Modifier
                            .background(
                                color = Color(0xffff9900),
                                shape = RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 9.sp
                        )
                    )
                    Spacer(Modifier.width(4.dp))
                    // Takes the remaining row width and is cut to one line with an ellipsis; a
                    // null name shows "-".
                    Text(
                        text = vo.userName ?: "-",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(4.dp))
                // createTime is displayed exactly as received, without parsing or formatting.
                Text(
                    text = vo.createTime,
                    style = TextStyle(
                        color = Color(0xFF666666),
                        fontSize = 12.sp
                    )
                )
                Spacer(Modifier.height(4.dp))
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Withdraw records drop decimals and others keep two. Example: price "12.5" with
                // type 2 shows "-13金币" for withdraw (the formatter rounds half up) and "-12.50金币"
                // otherwise.
                Text(
                    text = "${symbol}${
                        if (vo.linkType == "withdraw") String.format(
                            "%.0f",
                            vo.price.toFloat()
                        ) else String.format("%.2f", vo.price.toFloat())
                    }金币",
                    color = if (vo.type == 2) Color(0xffff3b30) else Color(0xffff9500),
                    style = MaterialTheme.typography.bodyLarge
                )
                // Badges appear only on type 1 records: status -1 shows "无效" in red, status 2
                // shows "冻结中" in orange, and any other status shows none.
                if (vo.type == 1) {
                    if (vo.status == -1) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "无效",
                            modifier = Modifier
                                .background(
                                    color = Color.White,
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = Color(0xffff3b30),
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 2.dp),
                            style = TextStyle(
                                color = Color(0xffff3b30),
                                fontSize = 9.sp
                            )
                        )
                    } else if (vo.status == 2) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "冻结中",
                            modifier = Modifier
                                .background(
                                    color = Color.White,
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = Color(0xffff9500),
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 2.dp),
                            style = TextStyle(
                                color = Color(0xffff9500),
                                fontSize = 9.sp
                            )
                        )
                    }
                }
            }
        }
        // Thin separator drawn under every record row, including the last.
        HorizontalDivider(
            thickness = 1.dp, color = Color(0xfff0f0f0)
        )
    }
}
