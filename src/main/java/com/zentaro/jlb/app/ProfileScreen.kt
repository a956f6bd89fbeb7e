/*
 * Builds the profile tab as a lazy column whose rows are drawn by item objects that share one
 * ProfileViewModel. On entry it subscribes the model to user info and requests share status. When
 * a user is stored locally, it also refreshes the user from the server and saves the result
 * through SaveUserInfoAction in the screen's coroutine scope. Keys on the banner version and on
 * the user info rebuild those rows when either changes. The contact dialog is driven by one
 * boolean state, which is also passed to the menu row.
 */
package com.zentaro.jlb.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.model.ProfileViewModel
import com.zentaro.jlb.app.util.NumberFormatUtil
import kotlinx.coroutines.launch

/**
 * 我的：用户卡片、成长数据、banner 广告、功能菜单；“联系方式”弹窗；登录后显示退出图标。
 */
@Composable
fun ProfileScreen(
    onAvatarClick: () -> Unit,
    onMenuClick: (String) -> Unit,
    onBalanceClick: () -> Unit,
) {
    val context = LocalContext.current
    val pvm: ProfileViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val showContact = remember { mutableStateOf(false) }
    // Kept across recompositions and rebuilt only when scope or context change; it is called as a
    // composable in the title row while a user is signed in.
    val logoutIcon = remember(scope, context) { LogoutIcon(scope, context) }

    // Runs once per entry: the subscription and share request come first, and the server refresh
    // starts only when a locally stored user exists, so signed-out users send no user request.
    LaunchedEffect(Unit) {
        pvm.subscribeUserInfo(context)
        pvm.requestShareStatus(context)
        // 登录时从服务端刷新用户信息，卡片随之更新
        if (UserManager.getUserInfoSync(context) != null) {
            // Only a successful result is saved; the save runs in the screen's scope, which
            // Compose cancels if the screen leaves composition first.
            ApiRepository.fetchUserInfo { result ->
                if (result is ApiResult.Success) scope.launch(block = SaveUserInfoAction(context, result))
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "我的",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The sign-out icon follows pvm.userInfo, so it appears and disappears as the
                // model's user changes.
                if (pvm.userInfo != null) logoutIcon()
            }
        }
        // Each row is an object built from the model and callbacks, and its Content extension is
        // called inside this item.
        item { with(UserInfoItem(pvm, onAvatarClick, onBalanceClick)) { Content() } }
        item { with(GrowthItem(pvm)) { Content() } }
        // key rebuilds the banner row whenever bannerVersion changes, dropping all state
        // remembered inside it and creating a new BannerItem.
        item { key(pvm.bannerVersion) { with(BannerItem(pvm, context)) { Content() } } }
        item {
            // 账号注销只在登录时出现：登录状态变化时重新取菜单
            key(pvm.userInfo) {
                with(FunctionMenuItem(pvm, context, onMenuClick, showContact)) { Content() }
            }
        }
    }

    // Shown while showContact is true; dismissing or closing sets it back to false.
    if (showContact.value) {
        AlertDialog(
            onDismissRequest = { showContact.value = false },
            title = { Text("联系方式") },
            text = { Text("如有疑问，请联系客服") },
            confirmButton = {
                TextButton(onClick = { showContact.value = false }) { Text("关闭") }
            }
        )
    }
}

/**
 * 用户卡片：未登录显示登录提示（点击登录）；登录后显示头像、昵称、ID。金币与余额下方有提现入口。
 */
@Composable
fun UserInfoCard(userInfo: UserResult?, onLoginClick: () -> Unit, onMoneyClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The row is tappable only when signed out, so a tap by a signed-in user does nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = userInfo == null, onClick = onLoginClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(userInfo?.avatar).crossfade(true).build(),
                    contentDescription = "头像",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(R.mipmap.avatar_placeholder),
                    error = painterResource(R.mipmap.avatar_placeholder),
                    fallback = painterResource(R.mipmap.avatar_placeholder),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    if (userInfo == null) {
                        Text(text = "点击登录", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(text = "登录后查看金币和余额", fontSize = 12.sp, color = Color(0xFF999999))
                    } else {
                        Text(
                            text = userInfo.nickname,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(text = "ID：${userInfo.uid}", fontSize = 12.sp, color = Color(0xFF999999))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "金币", fontSize = 12.sp, color = Color(0xFF666666))
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.hp_icon_jinbi),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        // Signed out shows --; otherwise the coin value is shown as it is, with no
                        // number formatting.
                        Text(text = userInfo?.rewardCoin ?: "--", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The balance column and the withdraw button both call onMoneyClick.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onMoneyClick)
                ) {
                    Text(text = "余额(元)", fontSize = 12.sp, color = Color(0xFF666666))
                    Spacer(Modifier.height(4.dp))
                    // A signed-in user with no balance is formatted from "0"; signed out shows --.
                    Text(
                        text = userInfo?.let { NumberFormatUtil.formatToTwoDecimals(it.nowMoney ?: "0") } ?: "--",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Button(onClick = onMoneyClick) { Text("提现") }
            }
        }
    }
}

/**
 * 成长数据：团队人数、今日分享、等级；未登录显示“-”。
 */
@Composable
fun GrowthSection(userInfo: UserResult?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        ) {
            // Each stat has three cases: signed out shows -, signed in with a missing count shows
            // 0, and otherwise the value is shown; the level gets an Lv. prefix.
            GrowthStat("团队人数", userInfo?.let { it.teamCount ?: "0" } ?: "-", Modifier.weight(1f))
            GrowthStat("今日分享", userInfo?.let { it.todayShareCount ?: "0" } ?: "-", Modifier.weight(1f))
            GrowthStat("等级", userInfo?.let { "Lv.${it.level}" } ?: "-", Modifier.weight(1f))
        }
    }
}

@Composable
private fun GrowthStat(label: String, value: String, modifier: Modifier) {
    // Value above label, centred in the equal-width column given by the caller's weight modifier.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(text = label, fontSize = 12.sp, color = Color(0xFF666666))
    }
}

/**
 * 功能宫格：每行 4 个，点击回调标题。
 */
@Composable
fun FunctionGrid(items: List<FunctionItem>, onClick: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // chunked(4) makes rows of four: six items give a row of 4 and a row of 2, and the second
        // row is padded by two spacers.
        items.chunked(4).forEach { rowItems ->
            Row(modifier = Modifier.fillMaxWidth()) {
                rowItems.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onClick(item.title) }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = item.icon,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(text = item.title, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
                // Keeps cells of a short last row the same width as the rows above.
                repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
