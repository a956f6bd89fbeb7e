/*
 * Wraps each secondary screen for a NavHost route, turning its back and link callbacks into
 * NavHostController calls and its play clicks into DramaDetailActivity launches. Route arguments
 * are read from the back stack entry that NavHost supplies as the view model store owner, so each
 * screen reads its own route's values. The web route is built by loginScreen and read back by
 * webScreen under the keys title and url.
 */
package com.zentaro.jlb.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity
import com.zentaro.jlb.app.ui.djx.FavoritesScreen
import com.zentaro.jlb.app.ui.search.DramaCategoryScreen
import com.zentaro.jlb.app.ui.search.RecordListScreen
import com.zentaro.jlb.app.ui.search.SearchScreen
import com.zentaro.jlb.app.ui.user.LoginScreen

/**
 * 播放：与 MainNavHost 相同，用 "id" 和 "index" 打开 DramaDetailActivity
 */
private fun startPlay(context: Context, id: Long, index: Int) {
    // The id goes in as a Long extra and the index as an Int extra.
    val intent = Intent(context, DramaDetailActivity::class.java)
        .putExtra("id", id)
        .putExtra("index", index)
    context.startActivity(intent)
}

/**
 * The route's own back stack entry: NavHost provides it as the owner of each destination, so its
 * arguments stay this route's while another route slides over it.
 */
@Composable
private fun routeArgument(name: String): String =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString(name) ?: ""

@Composable
fun loginScreen(navController: NavHostController) {
    // Back pops this route; opening a web page pushes the web route, with both values passed
    // through encode.
    LoginScreen(
        onBack = { navController.popBackStack() },
        onOpenWeb = { title, url -> navController.navigate("web?title=${encode(title)}&url=${encode(url)}") }
    )
}

@Composable
fun dramaCategoryScreen(navController: NavHostController, context: Context) {
    DramaCategoryScreen(
        categoryName = routeArgument("name"),
        onBack = { navController.popBackStack() },
        onDramaClick = { id, index -> startPlay(context, id, index) }
    )
}

@Composable
fun recordListScreen(navController: NavHostController, context: Context) {
    RecordListScreen(
        onBack = { navController.popBackStack() },
        onDramaClick = { id, index -> startPlay(context, id, index) },
        onFavoritesClick = { navController.navigate("favorites") }
    )
}

@Composable
fun favoritesScreen(navController: NavHostController, context: Context) {
    FavoritesScreen(
        onBack = { navController.popBackStack() },
        onItemClick = { id, index -> startPlay(context, id, index) }
    )
}

@Composable
fun searchScreen(navController: NavHostController, context: Context) {
    SearchScreen(
        onBack = { navController.popBackStack() },
        onDramaClick = { id, index -> startPlay(context, id, index) }
    )
}

@Composable
fun webScreen(navController: NavHostController) {
    // Reads the title and url arguments of the web route that loginScreen builds.
    WebScreen(
        title = routeArgument("title"),
        url = routeArgument("url"),
        onBack = { navController.popBackStack() }
    )
}
