/*
 * Builds the app's Compose UI: MainActivity makes MainApp its content, and MainApp runs a root
 * NavHost that starts at "splash" and maps each route string to a destination or screen function,
 * handing each one the root NavController so it can move between top-level routes. MainScaffold
 * keeps a second, tab-level NavController that drives both the bottom bar and the inner tab host.
 * Two boolean states toggle an invite sheet and an account-cancel dialog, and confirming the
 * dialog runs logoutAndClearDramas in a coroutine tied to the composition. encode escapes values
 * before they are placed into routes such as the web route's query.
 */
package com.zentaro.jlb.app.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.launch

/**
 * Percent-encodes with URLEncoder (a space as %20, since navigation hands a '+' back as is), so
 * reserved characters such as '&', '?' and '/' become %XX escapes, which keeps a value from
 * splitting a route query like the web route below.
 */
fun encode(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Two entries; their last arguments, "home" and "profile", are route strings that do not appear in
 * the root graph below.
 */
val bottomNavItems: List<BottomNavItem> = listOf(
    BottomNavItem("首页",  Icons.Filled.Home,   "home"),
    BottomNavItem("我的",  Icons.Filled.Person, "profile"),
)


/**
 * App
 */
@Composable
fun MainApp() {
    // Read once here and passed into the dramaCategory, recordList, favorites and search screens.
    val context = LocalContext.current
    // Remembered, so the same controller survives recomposition; this is the root controller,
    // separate from the tab controller in MainScaffold.
    val navController = rememberNavController()

    // Slide in from / out to the right edge over 300 ms
    val enter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = { slideInHorizontally(tween(300)) { it } }
    // Popping a screen shows the one beneath it with no animation while the popped one slides out
    // to the right; exitTransition is never set, so a covered screen uses NavHost's default exit.
    val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = { EnterTransition.None }
    val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = { slideOutHorizontally(tween(300)) { it } }

    // "splash" is composed first, and SplashDestination gets the controller it needs to navigate
    // onward.
    NavHost(navController = navController, startDestination = "splash") {

        // SplashDestination(navController) yields a function that is called with the
        // AnimatedContentScope (this) and the NavBackStackEntry (it); splash and main set no
        // transitions, so they use NavHost's defaults.
        composable(route = "splash") { SplashDestination(navController)(this, it) }

        composable(route = "main") { MainScaffoldDestination(navController)(this, it) }

        // Login, about, commissionList and money set all three transitions, so returning to them
        // via back shows them with no animation.
        composable(
            route = "login",
            enterTransition     = enter,
            popEnterTransition  = popEnter,
            popExitTransition   = popExit
        ) { loginScreen(navController) }

        composable(
            route               = "about",
            enterTransition     = enter,
            popEnterTransition  = popEnter,
            popExitTransition   = popExit
        ) { AboutDestination(navController)(this, it) }

        // popEnterTransition is omitted here and on every later route, so composable falls back to
        // enterTransition, and returning to this screen slides it in from the right again.
        composable(
            route               = "rewardList",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { RewardListDestination(navController)(this, it) }

        composable(
            route               = "commissionList",
            enterTransition     = enter,
            popEnterTransition  = popEnter,
            popExitTransition   = popExit
        ) { CommissionListDestination(navController)(this, it) }


        composable(
            route               = "peopleList",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { PeopleListDestination(navController)(this, it) }


        composable(
            route               = "rankList",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { RankListDestination(navController)(this, it) }

        composable(
            route               = "getMoneyList",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { GetMoneyListDestination(navController)(this, it) }


        // {type} is a required path segment, so a caller builds it as "money/" followed by
        // encode(value).
        composable(route = "money/{type}",
            enterTransition     = enter,
            popEnterTransition  = popEnter,
            popExitTransition   = popExit
        ) { GetMoneyDestination(navController)(this, it) }

        // An unencoded '/' in the name would add a path segment and fail to match; encode("a/b")
        // gives "a%2Fb", which matches as one segment.
        composable(route = "dramaCategory/{name}",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { dramaCategoryScreen(navController, context) }

        composable(
            route               = "recordList",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { recordListScreen(navController, context) }

        composable(
            route               = "favorites",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { favoritesScreen(navController, context) }

        composable(
            route               = "search",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { searchScreen(navController, context) }


        // Both values are query arguments. With encode, "a b&c" becomes "a+b%26c", then
        // "a%20b%26c", so the '&' cannot start a new parameter; a literal '+' is first escaped to
        // %2B, so the replace only touches spaces.
        composable(
            route               = "web?title={title}&url={url}",
            enterTransition     = enter,
            popExitTransition   = popExit
        ) { webScreen(navController) }
    }
}


/**
 * 主框架
 */
@Composable
fun MainScaffold(rootNavController: NavController) {

    val context         = LocalContext.current                      //  App 上下文
    val tabNavController = rememberNavController()                  //  Tabs 导航器
    var showInviteSheet by remember { mutableStateOf(false) }       //  邀请分享面板
    // Confirm clears this flag before it launches logoutAndClearDramas, so the dialog closes at
    // once while the call runs; the dismiss button and outside taps only clear the flag.
    var showCancelAccountDialog by remember { mutableStateOf(false) }      //  账号注销弹窗
    // Tied to this composition: logoutAndClearDramas started from the dialog is cancelled if
    // MainScaffold leaves composition.
    val scope           = rememberCoroutineScope()

    // The bottom bar reads the tab controller's back stack as state, so it recomposes on each tab
    // change and passes the current destination (null until the tab graph has one) to
    // bottomBarItems; the sheet and dialog are composed after Scaffold whenever their flags are
    // set by the callbacks passed to MainNavHost.
    Scaffold(
        modifier            = Modifier.fillMaxSize(),
        bottomBar           = {
            val navBackStackEntry by tabNavController.currentBackStackEntryAsState()
            val currentDestination: NavDestination? = navBackStackEntry?.destination
            NavigationBar { bottomBarItems(currentDestination, tabNavController) }
        },
        content             = { innerPadding ->
            MainNavHost(
                tabNavController,
                context,
                rootNavController,
                { showInviteSheet = true },
                { showCancelAccountDialog = true },
                innerPadding
            )
        }
    )

    // ✅ 邀请分享 - Bottom Sheet
    if (showInviteSheet) InviteShareBottomSheet(onDismiss = {showInviteSheet = false })

    // ✅ 账号注销 - Dialog 弹窗
    if (showCancelAccountDialog) AlertDialog(
        onDismissRequest    = { showCancelAccountDialog = false },

        title               = { cancelAccountDialogTitle() },
        text                = { cancelAccountDialogText() },
        confirmButton       = {
            TextButton(
                onClick = {
                    showCancelAccountDialog = false
                    scope.launch { logoutAndClearDramas(context) }
            }
        ){ cancelAccountConfirmLabel()}
        },
        dismissButton       = {
            TextButton(
                onClick = { showCancelAccountDialog = false }) {cancelAccountDismissLabel() }
        },
    )
}

/**
 * 启动 Activity
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MainApp is the whole UI, and the navigation state lives in the controllers it remembers,
        // not in the activity.
        setContent { MainApp() }
    }
}
