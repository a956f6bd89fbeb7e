/*
 * Builds the tab navigation graph, which has only a home and a profile destination, starts at home
 * and is padded by the given innerPadding. Screen callbacks do one of three things: start
 * DramaDetailActivity directly, navigate the separate rootNavController to full-screen routes, or
 * invoke the sheet and dialog lambdas supplied by the caller. Most profile actions first call
 * UserManager.getUserInfoSync and send the user to the login route when it returns null. Tab
 * switching and top-level routes therefore stay on different controllers.
 */
package com.zentaro.jlb.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zentaro.jlb.app.HomeScreen
import com.zentaro.jlb.app.ProfileScreen
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity

@Composable
fun MainNavHost(
    tabNavController: NavHostController,
    context: Context,
    rootNavController: NavController,
    showInviteSheet: () -> Unit,
    showCancelAccountDialog: () -> Unit,
    innerPadding: PaddingValues,
) {
    // Only home and profile are registered on tabNavController. Every other route used below goes
    // through rootNavController, whose own graph must define them or navigate will fail.
    NavHost(
        navController = tabNavController,
        startDestination = "home",
        modifier = Modifier.padding(innerPadding)
    ) {
        composable("home") {
            // Playback skips navigation: an Intent carrying extras id and index starts
            // DramaDetailActivity from the passed context. The category value is interpolated
            // unchanged into the route path, while banner title and url go through encode before
            // entering the web query string.
            HomeScreen(
                onStartPlay = { id, episode ->
                    val intent = Intent(context, DramaDetailActivity::class.java)
                        .putExtra("id", id)
                        .putExtra("index", episode)
                    context.startActivity(intent)
                },
                onCategoryClick = { category ->
                    rootNavController.navigate("dramaCategory/${category}")
                },
                onAvatarClick = {
                    rootNavController.navigate("login")
                },
                onSearchClick = {
                    rootNavController.navigate("search")
                },
                onBannerClick = { title, url ->
                    rootNavController.navigate("web?title=${encode(title)}&url=${encode(url)}")
                }
            )
        }

        // Menu titles are matched by exact string. A title not listed falls through the when with
        // no effect. About, account cancellation and the rule link need no login check, while
        // balance uses the same check and goes to money/1.
        composable("profile") {
            ProfileScreen(
                onAvatarClick = {
                    rootNavController.navigate("login")
                },
                onMenuClick = { title ->
                    when (title) {
                        "观看记录" -> {
                            // Gated entries all repeat this check: a non-null result from
                            // getUserInfoSync allows the action, and null redirects to login
                            // instead.
                            if (UserManager.getUserInfoSync(context) != null) {
                                rootNavController.navigate("recordList")
                            } else {
                                rootNavController.navigate("login")
                            }
                        }
                        "推广邀请" -> {
                            if (UserManager.getUserInfoSync(context) != null) {
                                showInviteSheet()
                            } else {
                                rootNavController.navigate("login")
                            }
                        }
                        "我的团队" -> {
                            if (UserManager.getUserInfoSync(context) != null)
                                // launchSingleTop stops a second copy of this route from being
                                // pushed when it is already on top of the back stack. The
                                // recordList and commissionList navigations do not set it.
                                rootNavController.navigate("peopleList") {
                                    launchSingleTop = true
                                }
                            else rootNavController.navigate("login")
                        }
                        "排行榜" -> {
                            if (UserManager.getUserInfoSync(context) != null)
                                rootNavController.navigate("rankList") {
                                    launchSingleTop = true
                                }
                            else rootNavController.navigate("login")
                        }
                        "奖励明细" -> {
                            if (UserManager.getUserInfoSync(context) != null)
                                rootNavController.navigate("rewardList") {
                                    launchSingleTop = true
                                }
                            else rootNavController.navigate("login")
                        }
                        "分佣明细" -> {
                            if (UserManager.getUserInfoSync(context) != null)
                                rootNavController.navigate("commissionList")
                            else rootNavController.navigate("login")
                        }
                        "分润规则" -> {
                            try {
                                // startActivity throws when no installed app handles ACTION_VIEW
                                // for the URI. The catch turns that into a short toast rather than
                                // a crash.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/rule.html")))
                            } catch (e: Exception) {
                                Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "关于我们" -> rootNavController.navigate("about")
                        "账号注销" -> showCancelAccountDialog()
                    }
                },
                onBalanceClick = {
                    if (UserManager.getUserInfoSync(context) != null)
                        rootNavController.navigate("money/1")
                    else rootNavController.navigate("login")
                }

            )
        }
    }
}
