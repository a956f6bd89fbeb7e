/*
 * Tests the reward, banner and drama-SDK helpers of AdManager and the composables built on them,
 * each inside a bare ComponentActivity made by host() and torn down in tearDown. Reward results
 * are collected in states and compared as RewardAdLoadState lists. The coins actually recorded are
 * read back from the server's reward record list through api(). Holding the server object's lock
 * delays its answers, which lets a test act while a request is pending. LoadingOverlayTest and
 * AdHelpersBeforeInitTest run in JVMs of their own, the latter with no SDK start at all.
 */
package com.zentaro.jlb.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.openadsdk.stub.RewardAdActivity
import com.bytedance.sdk.openadsdk.stub.StandInAds
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.components.LoadingDialog
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.manager.AdState
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.stub.server.ApiStubServer
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the tasks already queued on the main looper, so callbacks posted there have fired before
 * the next assertion.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun ComposeTestRule.waitForText(text: String) =
    waitRunning { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * This list sits at file level, so every test class here adds its hosts to it. tearDown destroys
 * and clears whatever is left, and tests that make several hosts pop and destroy the last one
 * themselves.
 */
private val hosts = mutableListOf<ActivityController<ComponentActivity>>()

/** A plain activity hosting the helper as a caller would (destroyed after the test). */
private fun host(content: (@Composable () -> Unit)? = null): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosts += it }.get().apply { if (content != null) setContent(content = content) }

@RunWith(RobolectricTestRunner::class)
class AdHelpersTest {
    companion object {
        /**
         * Kept so that api() can build URLs from its base, and so that tests can synchronize on it
         * to delay its answers.
         */
        private lateinit var server: ApiStubServer
        @JvmStatic @BeforeClass fun server() { server = TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds every state the reward callbacks report, in order of arrival. JUnit makes a new
     * instance for each test, so each test gets a fresh list.
     */
    private val states = mutableListOf<RewardAdLoadState>()

    @Before fun setUp() {
        TestSupport.server()
        thread { TestSupport.clean(app) }.join() // Room refuses the main thread
        AdManager.init(app)
        // Polls until the SDK reports that it has started, idling the main looper on each poll, so
        // every test begins with an initialised SDK.
        compose.waitUntil { idle(); AdManager.isSDKInitialized() }
    }

    @After fun tearDown() {
        // Each host is paused, stopped and destroyed in that order, which releases its composition
        // and ad views before the next test.
        hosts.onEach { it.pause().stop().destroy() }.clear()
        // Undoes the counting dispatcher set in the first reward test.
        Dispatchers.resetMain()
    }

    /**
     * GETs api/front/<path> with the seed token in the Authori-zation header and returns the data
     * object of the JSON reply.
     */
    private fun api(path: String): JsonObject = JsonParser.parseString(
        (URL(server.baseUrl() + "api/front/" + path).openConnection().apply { setRequestProperty("Authori-zation", "TOKEN_USER:seed-token-1") })
            .getInputStream().reader().readText()).asJsonObject.getAsJsonObject("data")

    private fun rewards() = api("user/reward/record/list?limit=1")
    /**
     * Returns the named fields of the newest reward record as strings, in the order asked: ecpm,
     * source, adType gives ["1500", "1", "2"] in the first test.
     */
    private fun latest(vararg keys: String) = rewards().getAsJsonArray("list")[0].asJsonObject.let { r -> keys.map { r[it].asString } }

    /**
     * Stores the seed token and the server's profile for it, so the reward reports that follow are
     * made as that user.
     */
    private fun logIn() = runBlocking {
        UserManager.setToken(app, "seed-token-1")
        UserManager.setUserInfo(app, Gson().fromJson(api("user/info"), UserResult::class.java))
    }

    /**
     * Drains the activity's queue of started intents until one targets RewardAdActivity. Any
     * earlier intents are used up, and null comes back when none matches.
     */
    private fun startedAdScreen(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == RewardAdActivity::class.java.name }

    /** The person closes the ad screen that the activity started. */
    private fun closeAdScreen(activity: Activity) =
        Robolectric.buildActivity(RewardAdActivity::class.java, startedAdScreen(activity)).setup().apply { get().finish() }.destroy()

    /**
     * With ecpm 1500 the helper reports Success on load and Close("15.00") after the close, and
     * the server records ecpm 1500, source 1 and adType 2. The second round closes while the
     * server is held and must still end with the coins.
     */
    @Test fun rewardAdReportsSuccessThenCloseWithTheCoinsTheServerAnswered() {
        logIn()
        StandInAds.setEcpm("1500")
        val answers = AtomicInteger()
        Dispatchers.setMain(object : CoroutineDispatcher() { // counts the API answers the app receives
            val main = Handler(Looper.getMainLooper())
            // The counter rises only after a block has run, so answers > 0 means the first answer
            // has reached the main thread.
            override fun dispatch(context: CoroutineContext, block: Runnable) { main.post { block.run(); answers.incrementAndGet() } }
        })
        val activity = host()
        AdManager.loadRewardAd(activity, "reward-unit") { states += it }
        compose.waitRunning { answers.get() > 0 }
        // Before the ad screen closes, only Success has been reported.
        assertEquals(listOf(RewardAdLoadState.Success), states)
        closeAdScreen(activity)
        assertEquals(listOf(RewardAdLoadState.Success, RewardAdLoadState.Close("15.00")), states)
        assertEquals(listOf("1500", "1", "2"), latest("ecpm", "source", "adType"))
        synchronized(server) { // closed while the server holds its answer: the close waits for the coins
            AdManager.loadRewardAd(activity, "reward-unit") { states += it }
            // The third state is the second round's Success. The screen then closes while the
            // report is still unanswered.
            compose.waitRunning { states.size == 3 }
            closeAdScreen(activity)
        }
        // Leaving the synchronized block lets the server answer, and only then does the fourth
        // state, the Close, arrive.
        compose.waitRunning { states.size == 4 }
        assertEquals(RewardAdLoadState.Close("15.00"), states.last())
    }

    /**
     * The recorded source follows the network StandInAds names: ks gives 2 and gdt gives 3, while
     * the first test, with no network set, recorded 1.
     */
    @Test fun rewardSourceFollowsTheAdNetwork() {
        logIn()
        val activity = host()
        for ((network, source) in listOf("ks" to "2", "gdt" to "3")) {
            StandInAds.setSdkName(network)
            val before = rewards()["total"].asInt
            AdManager.loadRewardAd(activity, "reward-unit") { states += it }
            // Polls the server until its record count grows, since this test waits on no state.
            compose.waitRunning { rewards()["total"].asInt > before }
            assertEquals(listOf(source), latest("source"))
        }
    }

    /**
     * Without a logged-in user the close reports Close("0") and the server's record count stays
     * the same. A configured load failure then arrives as an Error whose text is the SDK message
     * after the prefix 加载失败: .
     */
    @Test fun rewardAdWithoutAUserReportsNoCoinsAndALoadFailureIsAnError() {
        val before = rewards()["total"].asInt
        val activity = host()
        AdManager.loadRewardAd(activity, "reward-unit") { states += it }
        compose.waitRunning { states.size == 1 }
        closeAdScreen(activity)
        assertEquals(listOf(RewardAdLoadState.Success, RewardAdLoadState.Close("0")), states)
        assertEquals(before, rewards()["total"].asInt)
        StandInAds.setLoadFailure(20001, "无广告")
        AdManager.loadRewardAd(activity, "reward-unit") { states += it }
        // Idling the main looper alone is enough for the failure to arrive, with no wait on the
        // server.
        idle()
        assertEquals(RewardAdLoadState.Error("加载失败: 无广告"), states.last())
    }

    /**
     * loadGdtRewardVideoAD reports the ecpm while the video runs, logged as 2.50 for 250. It gives
     * no state until the close, and the Close carries the coins. Its load failure gives a fixed
     * message without the SDK's text.
     */
    @Test fun gdtRewardIsReportedWithSource3ThenItsCloseWithTheCoinsTheServerAnswered() {
        logIn()
        RewardVideoAD.setStandInEcpm(250)
        val activity = host()
        AdManager.loadGdtRewardVideoAD(activity) { states += it }
        // The log line is the only sign that the report was sent, so the test waits on ShadowLog
        // rather than on states.
        compose.waitRunning { ShadowLog.getLogsForTag("aaa").any { it.msg == "发送ecpm : 2.50" } }
        assertEquals(listOf("250", "3"), latest("ecpm", "source"))
        assertEquals(emptyList<RewardAdLoadState>(), states)
        closeAdScreen(activity)
        assertEquals(listOf(RewardAdLoadState.Close("2.50")), states)
        // The failure setting is set on the class, so the finally clears it for later tests even
        // if the load throws.
        RewardVideoAD.setStandInLoadFailure(5004, "无广告")
        try {
            AdManager.loadGdtRewardVideoAD(host()) { states += it }
            idle()
        } finally { RewardVideoAD.setStandInLoadFailure(0, null) }
        assertEquals(RewardAdLoadState.Error("广告加载失败"), states.last())
    }

    @Test fun aFailedDramaSdkStartIsAnError() {
        // This context cannot read its assets and is its own application context, so the SDK meets
        // the throwing getAssets even when it asks for the application context.
        val noSettings = object : android.content.ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getAssets(): android.content.res.AssetManager = throw java.io.IOException("unreadable")
        }
        // The finally restarts the SDK with the real context and waits for SUCCESS, so
        // djxReadyFlow is ready again for the tests that follow.
        try {
            AdManager.initDJXSDK(noSettings)
            compose.waitRunning { AdManager.djxReadyFlow.value == AdState.ERROR }
        } finally { AdManager.initDJXSDK(app); compose.waitRunning { AdManager.djxReadyFlow.value == AdState.SUCCESS } }
    }

    /**
     * loadKsRewardVideoAD shows the ad as soon as it loads, starting RewardAdActivity with the
     * reward-video type extra, and no callback is involved.
     */
    @Test fun kuaishouAdIsShownOnceLoaded() {
        val activity = host()
        AdManager.loadKsRewardVideoAD(activity)
        idle()
        assertEquals(RewardAdActivity.AD_TYPE_REWARD_VIDEO, startedAdScreen(activity)!!.getIntExtra(RewardAdActivity.EXTRA_AD_TYPE, 0))
    }

    /**
     * Each case applies one StandInAds setting, hosts a fresh ShowRewardAd in a Scaffold and
     * expects its snackbar message, with the trailing lambda called exactly once. Settings are not
     * undone between cases, so the last case still runs with the skip set.
     */
    @Test fun showRewardAdTellsTheRewardTheSkipOrTheLoadFailureInASnackbar() {
        for ((setting, message) in listOf<Pair<() -> Unit, String>>(
            {} to "获得 10 金币",
            { StandInAds.setSkipVideo(true) } to "视频未看完，无法获得奖励",
            { StandInAds.setLoadFailure(20001, "无广告") } to "加载失败: 无广告",
        )) {
            setting()
            var shows = 0
            host {
                val snackbar = remember { SnackbarHostState() }
                Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { ShowRewardAd(snackbar) { shows++ } }
            }
            compose.waitForText(message)
            assertEquals(1, shows)
            // Destroys this case's host before the next case, so only one ShowRewardAd is composed
            // at a time.
            hosts.removeLast().pause().stop().destroy()
        }
    }

    /**
     * Composing the button alone starts a load, which shows up as RewardAdManager's success log.
     */
    @Test fun rewardAdButtonLoadsAnAdAsItEntersTheScreen() {
        host { RewardAdButton(remember { SnackbarHostState() }) {} }
        compose.waitRunning { ShadowLog.getLogsForTag("RewardAdManager").any { it.msg == "激励广告加载成功" } }
    }

    /**
     * Three hosts in turn: the loading text while nothing has loaded, an Error with the SDK
     * message when a load fails, and Success with exactly one attached view described as 广告 when a
     * load works.
     */
    @Test fun bannerShowsTheLoadingViewUntilTheAdLoadsThenTheBanner() {
        val loaded = mutableListOf<AdLoadState>()
        compose.mainClock.autoAdvance = false // the loading view spins for ever: compose is never idle
        host { AdBannerView(adUnitId = "banner-1", adWidth = 300f, adHeight = 75f) { loaded += it } }
        // Checked straight after composition, before any load result has come in.
        compose.onNodeWithText("广告加载中...").assertExists()
        hosts.removeLast().pause().stop().destroy()
        // The clock runs again so the waits below can reach the load results.
        compose.mainClock.autoAdvance = true
        loaded.clear()
        StandInAds.setLoadFailure(20001, "无广告")
        host { AdBannerView(adUnitId = "banner-1", adWidth = 300f, adHeight = 75f) { loaded += it } }
        compose.waitRunning { loaded.isNotEmpty() }
        assertEquals(listOf(AdLoadState.Error("加载失败: 无广告")), loaded)
        hosts.removeLast().pause().stop().destroy()
        loaded.clear()
        // Clears the failure before the banner that is expected to load.
        StandInAds.setLoadFailure(0, null)
        val activity = host { AdBannerView(adUnitId = "banner-2", adWidth = 300f, adHeight = 75f) { loaded += it } }
        compose.waitRunning { loaded.isNotEmpty() }
        assertEquals(listOf(AdLoadState.Success), loaded)
        compose.onNodeWithText("广告加载中...").assertDoesNotExist()
        // Collects the views whose content description contains 广告, and only one of them may be
        // attached.
        val ad = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "广告", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertEquals(1, ad.count { it.isAttachedToWindow })
    }
}

/** LoadingOverlay while login runs (a JVM of its own: screens of earlier tests keep compose busy). */
@RunWith(RobolectricTestRunner::class)
class LoadingOverlayTest {
    companion object {
        private lateinit var server: ApiStubServer
        @JvmStatic @BeforeClass fun server() { server = TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Logs in through the UI while the server is held. The overlay dialog must be up during the
     * request and gone after it, and a LoadingDialog hosted on its own must survive a back press.
     */
    @Test fun loadingOverlayShowsWhileLoginRunsAndLoadingDialogShows() {
        runBlocking { AppSettingsManager.setAppAgreePrivacy(app, true) }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("取消")
        compose.onNodeWithText("取消").performClick()
        compose.waitForText("我的")
        compose.onNodeWithContentDescription("头像").performClick()
        compose.waitForText("微信登录")
        // Switches on the only toggleable node on the login screen before the login button is
        // pressed.
        compose.onNode(isToggleable()).performClick()
        synchronized(server) { // the server answers only once this block ends
            compose.onNodeWithText("微信登录").performClick()
            compose.mainClock.autoAdvance = false // compose never idles with these dialogs up here
            // One frame lets the dialog compose after the click, since the clock is stopped.
            compose.mainClock.advanceTimeByFrame()
            compose.onNode(isDialog()).assertExists()
        }
        // The clock is still stopped, so each poll advances a frame by hand until no dialog
        // remains.
        compose.waitRunning { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.waitRunning { UserManager.getUserIdSync(app) != null } // the login ran to its end
        host { LoadingDialog() }
        compose.onNode(isDialog()).assertExists()
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        // The back press leaves the dialog in place.
        compose.onNode(isDialog()).assertExists()
    }
}

/** The SDK not initialised (nothing has started it in this JVM): the reward helpers report an error. */
@RunWith(RobolectricTestRunner::class)
class AdHelpersBeforeInitTest {
    /**
     * With no SDK start in this JVM, both reward loaders report Error("SDK未初始化"), and
     * RewardAdManager also passes a null ad.
     */
    @Test fun rewardAdsReportAnErrorBeforeTheSdkStarts() {
        val states = mutableListOf<Any?>()
        val activity = host()
        AdManager.loadRewardAd(activity, "reward-unit") { states += it }
        RewardAdManager.loadRewardAd(activity) { state, ad -> states += state; states += ad }
        assertEquals(listOf(RewardAdLoadState.Error("SDK未初始化"), RewardAdLoadState.Error("SDK未初始化"), null), states)
    }
}
