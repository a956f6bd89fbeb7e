/*
 * Builds the home tab as one three-column lazy grid. Its full-width rows hold the banners, the
 * reward card, the ad slot, the section titles and the category row, and drama cells fill the
 * rest. Banners are fetched once from ApiRepository. Drama lists and categories come from
 * HomeViewModel, and their loads are driven by the djxReady flag taken from AdManager. A watch on
 * the grid's scroll position asks the model for the next page near the end, and the same model
 * instance is passed to the reward card and the ad slot for their cooldown and banner-ad state.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.api.BannerDto
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.manager.AdState
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.model.HomeViewModel
import com.zentaro.jlb.app.ui.search.DramaGridItem
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Ad unit passed to AdManager.loadRewardAd by startRewardAd on every reward request.
 */
private const val REWARD_AD_UNIT_ID = "YOUR_REWARD_AD_UNIT_ID"

/**
 * 首页：顶栏（头像、搜索入口）、轮播图、看视频领金币、广告位、推荐（换一批）、分类、全部短剧（分页）。
 * 短剧数据在短剧 SDK 就绪（AdState.SUCCESS）后才加载。
 */
@Composable
fun HomeScreen(
    onStartPlay: (Long, Int) -> Unit,
    onCategoryClick: (String) -> Unit,
    onAvatarClick: () -> Unit,
    onSearchClick: () -> Unit,
    onBannerClick: (title: String, url: String) -> Unit,
) {
    val context = LocalContext.current
    // viewModel() scopes the model to the current ViewModelStoreOwner, so lists and paging flags
    // survive recomposition, and this same instance is handed to RewardAdCard and HomeAdSlot.
    val vm: HomeViewModel = viewModel()
    // Only AdState.SUCCESS counts as ready; every other state leaves drama loading off.
    val djxState by AdManager.djxReadyFlow.collectAsState()
    val djxReady = djxState == AdState.SUCCESS
    // remember keyed on context keeps one flow per context, so collectAsState does not resubscribe
    // on each recomposition; the value is null until the first emission, which the top bar shows
    // as the placeholder avatar.
    val userInfo by remember(context) { UserManager.userInfoFlow(context) }.collectAsState(initial = null)
    var banners by remember { mutableStateOf<List<BannerDto>>(emptyList()) }
    val gridState = rememberLazyGridState()

    // Runs once when HomeScreen enters composition; a failed fetch leaves banners empty, so the
    // banner item draws nothing, and nothing here retries.
    LaunchedEffect(Unit) {
        ApiRepository.fetchBanners { result ->
            if (result is ApiResult.Success) banners = result.data
        }
    }

    // Restarts whenever djxReady changes, so it first runs with false and again with true once the
    // SDK is ready; both init loads receive the flag, while categories are requested only when
    // ready.
    LaunchedEffect(djxReady) {
        vm.loadRecommendInitIfNeeded(djxReady)
        vm.loadAllInitIfNeeded(djxReady)
        if (djxReady) vm.loadDramaCategoryList()
    }

    // 距末尾 3 项以内加载全部短剧的下一页；返回不足一页后 allHasMore 为 false，不再请求
    LaunchedEffect(gridState, djxReady) {
        // The pair changes only when the last visible index or the total count changes.
        // distinctUntilChanged drops repeats, and collectLatest drops an older pair still being
        // handled. The total counts every grid item, headers and spinner included: with 40 items
        // and last visible index 37, 37 >= 40 - 3 loads the next page.
        snapshotFlow {
            val lastIdx = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            lastIdx to gridState.layoutInfo.totalItemsCount
        }.distinctUntilChanged().collectLatest { (lastIdx, total) ->
            if (vm.allItems.isNotEmpty() && vm.allHasMore && lastIdx != null && lastIdx >= total - 3) {
                // djxReady is the value from when this effect started; the effect restarts on
                // every change of the flag, so the value stays current.
                vm.loadAllNext(djxReady)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        HomeTopBar(avatar = userInfo?.avatar, onAvatarClick = onAvatarClick, onSearchClick = onSearchClick)

        // Three fixed columns; every row that is not a drama cell spans maxLineSpan, so it takes
        // the whole width.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // always there (empty until the banners arrive), so the grid opens at the top with the banners in sight
            item(key = "banners", span = { GridItemSpan(maxLineSpan) }) {
                if (banners.isNotEmpty()) BannerRow(banners, onBannerClick)
            }

            // keyed: banners arriving later must not move the card's state (its reward dialog) to another item
            item(key = "rewardAd", span = { GridItemSpan(maxLineSpan) }) {
                RewardAdCard(vm)
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                // Passes djxReady so the slot can start its banner load once the SDK is ready.
                HomeAdSlot(vm, djxReady)
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionTitle("推荐") {
                    // Each tap asks the model for another recommendation batch, handing it the
                    // same readiness flag as the first load.
                    TextButton(onClick = { vm.loadRecommendNextOrReset(djxReady) }) { Text("换一批") }
                }
            }
            val rec = vm.recItems
            // Each cell builds a DramaGridItem over the whole list and renders the entry at its
            // index; the full list below works the same way.
            items(rec.size) { index ->
                with(DramaGridItem(rec, onStartPlay)) { Content(index) }
            }

            // The category row is added only when the model holds at least one category, which is
            // requested only after readiness.
            if (vm.categories.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    CategoryRow(vm.categories, onCategoryClick)
                }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionTitle("全部短剧") {}
            }
            val all = vm.allItems
            items(all.size) { index ->
                with(DramaGridItem(all, onStartPlay)) { Content(index) }
            }
            // The spinner row shows only while the list has entries and more pages remain; it also
            // adds one to the total that the paging effect checks.
            if (all.isNotEmpty() && vm.allHasMore) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeTopBar(avatar: String?, onAvatarClick: () -> Unit, onSearchClick: () -> Unit) {
    // Round avatar on the left calls onAvatarClick; the grey pill is only a tap target that calls
    // onSearchClick, not a text field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Coil shows the fallback image for a null avatar and the error image on a failed load;
        // all three use the same placeholder.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(avatar).crossfade(true).build(),
            contentDescription = "头像",
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClick = onAvatarClick),
            placeholder = painterResource(R.mipmap.avatar_placeholder),
            error = painterResource(R.mipmap.avatar_placeholder),
            fallback = painterResource(R.mipmap.avatar_placeholder),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        // The pill takes the width left after the 36dp avatar and the 12dp gap.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFF2F3F5))
                .clickable(onClick = onSearchClick)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = Color(0xFF999999))
            Spacer(Modifier.width(6.dp))
            Text(text = "搜索短剧", color = Color(0xFF999999), fontSize = 14.sp)
        }
    }
}

@Composable
private fun BannerRow(banners: List<BannerDto>, onBannerClick: (title: String, url: String) -> Unit) {
    val configuration = LocalConfiguration.current
    // Screen width minus 48dp: the grid's 12dp padding on each side leaves screen width minus 24.
    // On a 360dp screen the row is 336dp wide and a banner 312dp, so after the 12dp gap, 12dp of
    // the next banner shows.
    val bannerWidth = (configuration.screenWidthDp - 48).dp
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(banners) { banner ->
            Box(
                modifier = Modifier
                    .width(bannerWidth)
                    .height(120.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // A banner without a link has nothing to open.
                        banner.linkUrl?.let { onBannerClick(banner.title, it) }
                    }
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(banner.imageUrl).crossfade(true).build(),
                    contentDescription = banner.title,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = painterResource(R.mipmap.djx_image_default),
                    error = painterResource(R.mipmap.djx_image_default),
                    contentScale = ContentScale.Crop
                )
                // Title drawn over the image's bottom-left corner on a single line, cut with an
                // ellipsis.
                Text(
                    text = banner.title,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * 看视频领金币：点击开始冷却并加载激励广告；加载失败取消冷却（回退计数）并提示，
 * 关闭广告时有金币则弹窗显示。冷却中按钮显示剩余时间。
 */
@Composable
private fun RewardAdCard(vm: HomeViewModel) {
    val context = LocalContext.current
    val cooldownMs by vm.cooldownMs.collectAsState()
    val isCoolingDown by vm.isCoolingDown.collectAsState()
    val cooldownProgress by vm.cooldownProgress.collectAsState()
    // Coin amount from the last closed ad; while it is non-null, the reward dialog below is shown.
    var rewardCoin by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into composition: it sets the reset interval first, then restores any
    // saved cooldown, in that order.
    LaunchedEffect(Unit) {
        vm.setCooldownResetInterval(context)
        vm.restoreCooldown(context)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.hp_icon_jinbi),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp)
                )
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "看视频领金币", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(text = "观看完整视频即可获得金币奖励", fontSize = 12.sp, color = Color(0xFF666666))
                }
                // Disabled during cooldown, so a second tap cannot start another load; the label
                // then shows the remaining time through formatCooldown.
                Button(
                    enabled = !isCoolingDown,
                    onClick = { startRewardAd(context, vm) { coin -> rewardCoin = coin } }
                ) {
                    Text(if (isCoolingDown) formatCooldown(cooldownMs) else "立即领取")
                }
            }
            // The progress bar appears only during cooldown and reads the model's progress through
            // a lambda.
            if (isCoolingDown) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { cooldownProgress },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }

    // Both the dismiss request and the confirm button clear rewardCoin, which removes the dialog.
    rewardCoin?.let { coin ->
        AlertDialog(
            onDismissRequest = { rewardCoin = null },
            title = { Text("恭喜获得") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.mipmap.coin_com),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("$coin 金币")
                }
            },
            confirmButton = {
                TextButton(onClick = { rewardCoin = null }) { Text("确定") }
            }
        )
    }
}

/**
 * Starts the cooldown before loading, so the button is disabled at once. Only Error and Close are
 * handled, and every other load state is ignored.
 */
private fun startRewardAd(context: Context, vm: HomeViewModel, onCoin: (String) -> Unit) {
    vm.startCooldown(context)
    AdManager.loadRewardAd(context, REWARD_AD_UNIT_ID) { state ->
        when (state) {
            is RewardAdLoadState.Error -> {
                // A failed load gives the cooldown back, so the user can tap again at once, and
                // the error message is shown.
                vm.cancelCooldown(context)
                Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
            }

            is RewardAdLoadState.Close -> {
                // "0" means no reward was reported for this show.
                if (state.data.isNotBlank() && state.data != "0") onCoin(state.data)
            }

            else -> {}
        }
    }
}

/**
 * Rounds up to whole seconds, so the label never shows 00:00 while time remains: 61_001 ms gives
 * 62 s, shown as 01:02, and 1 ms shows 00:01. Minutes are not capped, so one hour shows 60:00.
 */
private fun formatCooldown(ms: Long): String {
    val totalSec = (ms + 999) / 1000
    return String.format("%02d:%02d", totalSec / 60, totalSec % 60)
}

/**
 * 首页广告位：SDK 就绪后通过 HomeViewModel 加载一次 banner，加载成功后显示。
 */
@Composable
private fun HomeAdSlot(vm: HomeViewModel, djxReady: Boolean) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Ad width in dp is the screen width less the grid's 24dp padding, and the height follows a
    // 300:75 ratio. The height is divided as an integer before it becomes a float: at 393dp the
    // width is 369 and the height is 369 * 75 / 300 = 92, not 92.25.
    val adW = (configuration.screenWidthDp - 24).toFloat()
    val adH = ((configuration.screenWidthDp - 24) * 75 / 300).toFloat()
    val isLoaded by vm.isBannerLoaded.collectAsState()

    // Keyed on djxReady, so the load is tried when readiness turns true; if the flag is false or
    // the SDK reports not initialized, nothing is loaded and the slot stays empty.
    LaunchedEffect(djxReady) {
        // The ad SDK has started once the drama SDK is ready, as AdManager starts it from there.
        if (djxReady && AdManager.isSDKInitialized()) {
            vm.loadBannerOnce(context, AdManager.getBannerAdUnitId(), adW, adH)
        }
    }

    val ad = vm.bannerAd
    // Both the loaded flag and a non-null ad are needed; if either is missing, the slot takes no
    // space.
    if (isLoaded && ad != null) {
        // The factory only makes an empty FrameLayout; the ad view is attached in update, which
        // Compose runs after creation and again when state read inside it changes.
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply { id = View.generateViewId() }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(adH.dp)
                .clip(RoundedCornerShape(6.dp)),
            update = { container ->
                container.removeAllViews()
                ad.expressAdView?.let {
                    (it.parent as? ViewGroup)?.removeView(it)
                    // A view can have only one parent, so the ad view is first removed from any
                    // earlier container; otherwise addView would throw.
                    container.addView(it)
                }
            }
        )
    }
}

@Composable
private fun SectionTitle(title: String, action: @Composable () -> Unit) {
    // The title takes the remaining width and pushes the action slot to the end; the full-list
    // title passes an empty action.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        action()
    }
}

@Composable
private fun CategoryRow(categories: List<String>, onCategoryClick: (String) -> Unit) {
    // One rounded chip per category; a tap passes that name to onCategoryClick.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(categories) { name ->
            Text(
                text = name,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFF2F3F5))
                    .clickable { onCategoryClick(name) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                fontSize = 14.sp,
                color = Color(0xFF333333)
            )
        }
    }
}
