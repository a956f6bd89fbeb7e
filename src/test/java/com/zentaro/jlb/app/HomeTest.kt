/*
 * UI tests of MainActivity's home tab against TestSupport's seeded server, plus one test that
 * drives HomeViewModel's cooldown directly. setUp wipes data on another thread and stores consent,
 * the seed token and a user profile. It then reruns the application's onCreate so the start sees
 * them. openHome() launches the app, dismisses the update dialog and waits for both the batch row
 * and the banners. The tests cover where each home item leads, a failed reward load, a cooldown
 * kept across tabs, the cooldown tiers and their reset, the recommend row's batches and the paging
 * of the all-dramas grid.
 */
package com.zentaro.jlb.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.openadsdk.stub.RewardAdActivity
import com.bytedance.sdk.openadsdk.stub.StandInAds
import com.zentaro.jlb.app.base.JinlebaoApplication
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.model.HomeViewModel
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: Activity

    @Before fun setUp() {
        TestSupport.server()
        // Room refuses its queries on the main thread: clean from another one.
        Thread { TestSupport.clean(context) }.apply { start(); join() }
        runBlocking {
            AppSettingsManager.setAppAgreePrivacy(context, true)
            UserManager.setToken(context, "seed-token-1")
            // A logged-in user is stored before the application's start reads the settings.
            UserManager.setUserInfo(context, UserResult(null, null, null, false, 1, "测试用户A", null, null,
                "1234.50", 0, null, null, null, 1, null, null))
        }
        // A start with consent stored: the application reads it as it starts.
        ApplicationProvider.getApplicationContext<JinlebaoApplication>().onCreate()
    }

    /**
     * From the start to the home tab, past the update dialog (the seed's step 3, initialTime 1800 s), with the banners
     * shown: arriving later, they move the items below them under a click.
     */
    private fun openHome() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor("取消")
        compose.onNodeWithText("取消").performClick()
        waitFor("换一批")
        waitFor("新剧上线")
    }

    /**
     * True when no node with this text exists at all.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A vertical scroll range together with scroll-to-index singles out the home grid from the
     * other scrollable nodes.
     */
    private val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToIndexAction()
    /** The catalog's dramas in its (recommended) order, in pages of three. */
    private val pages = listOf(listOf("总裁的契约新娘", "重回十八岁", "外卖小哥是首富"), listOf("凤归长安", "赘婿归来", "医妃倾城"),
        listOf("我的合租室友", "摆摊也能成王者", "锦衣夜行"), listOf("闪婚后老公掉马了", "废柴少主", "盛世嫡女"))

    /** Scrolls the home grid until a node with this text shows (waiting for it to load). */
    private fun seek(text: String) = compose.onNodeWithText(text).also {
        // performScrollToNode throws until the item has loaded, so runCatching turns each try into
        // a poll.
        compose.waitUntil(10_000) { runCatching { compose.onNode(grid).performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun homeTabShowsItsPartsAndEachLeadsOn() {
        openHome()
        compose.onNodeWithText("新剧上线").assertIsDisplayed() // in sight without scrolling
        // The banner ad appears as a view described as 广告 somewhere under the decor view.
        compose.waitRunning { views(activity.window.decorView).any { it.contentDescription == "广告" } }

        seek("立即领取").performClick()
        // 30:00 is the cooldown of 1800 s from the seed's initialTime, shown once the reward
        // button has been used.
        waitFor("30:00")
        // the reward is reported while the video plays; then the user closes the ad
        compose.waitRunning { ShadowLog.getLogsForTag("aaa").any { it.msg == "发送ecpm : 1.00" } }
        // The next started activity must be the reward ad. Closing it ends with the dialog for the
        // reported 1.00 coins.
        val adScreen = shadowOf(activity).nextStartedActivity
        assertEquals(RewardAdActivity::class.java.name, adScreen.component?.className)
        val ad = Robolectric.buildActivity(RewardAdActivity::class.java, adScreen).setup()
        ad.get().finish()
        ad.destroy()
        waitFor("1.00 金币")
        compose.onNodeWithText("确定").performClick()

        seek("重回十八岁").performClick()
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DramaDetailActivity::class.java.name, started.component?.className)
        // The clicked drama opens its detail page with id 1002 and index 1.
        assertEquals(1002L, started.getLongExtra("id", 0))
        assertEquals(1, started.getIntExtra("index", 0))

        seek("都市").performClick()
        // A category click leaves the home tab, so 换一批 is gone, and shows a drama from a later
        // page.
        compose.waitUntil(10_000) { gone("换一批") && !gone("我的合租室友") }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("头像").performClick()
        waitFor("微信登录")
        // The login screen's back button is described as Back, unlike the 返回 on the other screens.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("搜索短剧").performClick()
        waitFor("搜索")
        compose.onNodeWithContentDescription("返回").performClick()

        seek("新剧上线").performClick()
        compose.waitRunning { views(activity.window.decorView).any { it is WebView } }
        val web = views(activity.window.decorView).first { it is WebView } as WebView
        // The 新剧上线 banner opens its link in a WebView, and its title stays on screen.
        assertEquals("https://example.com/activity/new", shadowOf(web).lastLoadedUrl)
        compose.onNodeWithText("新剧上线").assertExists()
    }

    /**
     * A load failure shows the SDK message in a toast and leaves the button usable. A cooldown
     * started afterwards is still running after a trip to 我的 and back.
     */
    @Test fun anAdLoadErrorGivesTheUseBackAndTheCooldownOutlivesTheTab() {
        openHome()
        StandInAds.setLoadFailure(40000, "无广告")
        seek("立即领取").performClick()
        compose.waitForIdle()
        assertEquals("加载失败: 无广告", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("立即领取").assertExists()

        StandInAds.setLoadFailure(0, null)
        compose.onNodeWithText("立即领取").performClick()
        waitFor("30:00")
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("首页").performClick()
        // Either 30:00 or a 29: value passes, since a second may pass during the round trip.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("30:00") or hasText("29:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cooldownGrowsByTierAndItsCountStartsAgainAfterResetTime() {
        runBlocking {
            AppSettingsManager.setStep(context, 3)
            AppSettingsManager.setInitialTime(context, 1800)
            AppSettingsManager.setResetTime(context, 5)
        }
        val vm = HomeViewModel()
        vm.setCooldownResetInterval(context)
        val seconds = { vm.startCooldown(context); vm.cooldownTotalMs.value / 1000 }
        // With step 3 and initialTime 1800, the values follow 1800 × (1 + n / 3) for the n-th
        // start counted from 0: n 0–2 give 1800, 3–5 give 3600, and 6 gives 5400.
        assertEquals(listOf(1800L, 1800L, 1800L, 3600L, 3600L, 3600L, 5400L), List(7) { seconds() })
        // Cancelling does not reset the count, so the eighth start (n = 7) still gives 5400.
        vm.cancelCooldown(context)
        assertEquals(5400L, seconds())

        // resetTime (seconds) after the count's window began, it starts from nothing again
        val prefs = context.getSharedPreferences("home_vm_prefs", Context.MODE_PRIVATE)
        // The window began 5000 ms ago and resetTime is 5 s, so the count restarts and the next
        // start gives 1800.
        prefs.edit().putLong("cooldown_last_reset_at", System.currentTimeMillis() - 5_000).commit()
        assertEquals(1800L, seconds())
        // Only 4000 ms into the window there is no reset, so counting goes on from the restart:
        // 1800, 1800, then 3600 at n = 3.
        prefs.edit().putLong("cooldown_last_reset_at", System.currentTimeMillis() - 4_000).commit()
        assertEquals(1800L, seconds())
        assertEquals(1800L, seconds())
        assertEquals(3600L, seconds())
    }

    /** The titles shown in the recommend row (the cells above the categories). */
    private fun recommended(): List<String> {
        // Scrolling to index 3 brings the categories into view, so the 都市 node marks the lower
        // edge of the recommend row.
        compose.onNode(grid).performScrollToIndex(3)
        val categoriesTop = compose.onNodeWithText("都市").fetchSemanticsNode().boundsInRoot.top
        // A title counts when any of its nodes lies above the category row, since the grid below
        // may show it too.
        return pages.flatten().filter { t ->
            compose.onAllNodesWithText(t).fetchSemanticsNodes().any { it.boundsInRoot.top < categoriesTop }
        }
    }

    @Test fun nextBatchTurnsThePagesAndWrapsToTheFirst() {
        openHome()
        seek("都市")
        compose.waitUntil(10_000) { recommended() == pages[0] }
        // Four pages of three, after which 换一批 wraps back to the first page.
        for (page in pages.drop(1) + listOf(pages[0])) {
            compose.onNodeWithText("换一批").performClick()
            compose.waitUntil(10_000) { recommended() == page }
        }
    }

    @Test fun allDramasLoadPagesOfNineAndStopAtAShortPage() {
        openHome()
        // The indeterminate progress bar marks a page load in progress.
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        seek("凤归长安")  // the 9th and last of the first page (newest first)
        // scrolled to its end, the list loads the short second page (the three oldest) and then nothing more
        compose.waitUntil(10_000) {
            // Scrolls far down on each poll, so the list keeps reaching its end while pages
            // arrive.
            compose.onNode(grid).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
            compose.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() && !gone("总裁的契约新娘") && !gone("外卖小哥是首富")
        }
        // One more scroll to the end, with everything shown, must not start another load.
        compose.onNode(grid).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.waitForIdle()
        compose.onNode(spinner).assertDoesNotExist()
    }
}
