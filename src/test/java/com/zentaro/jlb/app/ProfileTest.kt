/*
 * Drives the 我的 tab under Robolectric and Compose. openProfile stores consent and maybe a user,
 * launches MainActivity, dismisses the update dialog and opens the tab. Each test then checks menu
 * entries, their routes, logout, account cancellation or the banner ad view. openProfile calls
 * TestSupport.server again with its seed path, so a test that edits the seed passes the new path
 * there. Database reads go through onThread.
 */
package com.zentaro.jlb.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.db.bean.DBDramaVO
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The 1000dp-high qualifier gives the menu entries room to be found by text without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ProfileTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
        /**
         * FULL is what the default seed shows, and REDUCED is what stays when the share status is
         * false. FULL - REDUCED leaves the four entries that must then be gone: 我的团队, 排行榜, 分润规则
         * and 分佣明细.
         */
        private val FULL = listOf("观看记录", "我的团队", "排行榜", "奖励明细", "分润规则", "联系方式", "分佣明细", "推广邀请", "关于我们")
        private val REDUCED = listOf("观看记录", "奖励明细", "联系方式", "推广邀请", "关于我们")
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Room refuses the main thread, which is the test's thread here.
    @Before fun setUp() { TestSupport.server(); onThread { TestSupport.clean(ctx) } }

    /**
     * Runs block on a new thread and joins it. If block throws or returns null, r stays null and
     * r!! throws here.
     */
    private fun <T> onThread(block: () -> T): T { var r: T? = null; thread { r = block() }.join(); return r!! }
    /**
     * Unlike assertExists, this answers false when nothing matches, so it can be polled inside
     * waitUntil.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts grouped rows, not inserts. The first test's two rows have drama ids 8 and 9, so the
     * count starts at 2 there.
     */
    private fun records() = onThread { runBlocking { DbProvider.db(ctx).dramaDao().fetchGroupedLatestOrdered().size } }

    /** Consent (and the user, if any) stored, the app started, the update dialog dismissed, the 我的 tab opened. */
    private fun openProfile(uid: Int? = null, seed: String = TestSupport.SEED) {
        TestSupport.server(seed)
        runBlocking {
            // With consent stored there is no privacy dialog, so the update dialog's 取消 comes
            // first.
            AppSettingsManager.setAppAgreePrivacy(ctx, true)
            if (uid != null) {
                UserManager.setToken(ctx, "seed-token-$uid")
                UserManager.setUserInfo(ctx, UserResult(null, "0", "0", true, 1, "测试用户A", "12.34", null,
                    "1234.50", 4, "6", "1", "2", uid, null, null))
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { has("取消") }
        compose.onNodeWithText("取消").performClick()
        // 我的 can match several nodes, so the first one is clicked.
        compose.onAllNodesWithText("我的")[0].performClick()
        compose.waitUntil(10_000) { has("功能菜单") }
    }

    private fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { has("功能菜单") }
    }

    private fun assertMenu(shown: List<String>, hidden: List<String>) {
        // onNodeWithText wants a single match, so each shown entry must appear exactly once.
        shown.forEach { compose.onNodeWithText(it).assertExists() }
        hidden.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun profileShowsTheServersUserAndCancellationLogsOutAndClearsRecords() {
        onThread { runBlocking { (1..2).forEach { DbProvider.db(ctx).dramaDao().insertIgnore(DBDramaVO(it, 7L + it, 1, null, "剧$it", null, 10, 0L)) } } }
        openProfile(1)
        // the stored user (team 6, Lv.1) gives way to the server's
        compose.waitUntil(10_000) { has("Lv.2") }
        listOf("测试用户A", "ID：1", "1234.50", "12.34", "7").forEach { compose.onNodeWithText(it).assertExists() }
        // the server's coins change (a reward of 15.00); the tab shown again shows them
        var credited = false
        // The reward goes through the app's repository to the stub server, and credited turns true
        // only on ApiResult.Success. The stored 1234.50 plus this 15.00 gives the 1249.50 awaited
        // once the tab is shown again.
        ApiRepository.rewardAdd(mapOf("adType" to 2, "ecpm" to 1500, "userId" to 1, "source" to 1)) { credited = it is ApiResult.Success }
        compose.waitRunning { credited }
        compose.onNodeWithText("首页").performClick()
        compose.onAllNodesWithText("我的")[0].performClick()
        compose.waitUntil(10_000) { has("1249.50") }
        compose.onNodeWithText("账号注销").performClick()
        compose.onNodeWithText("注销后将退出登录并清除观看记录").assertExists()
        compose.onNodeWithText("确定").performClick()
        // records() is read on every poll, so the wait ends only when the login prompt shows and
        // the records table is empty.
        compose.waitUntil(10_000) { has("点击登录") && records() == 0 }
        compose.onNodeWithText("账号注销").assertDoesNotExist()
        assertNull(UserManager.getUserInfoSync(ctx))
    }

    @Test fun withoutShareStatusTheMenuIsReduced() {
        // no rule matches the channel: share status false; logged in, so 账号注销 is listed
        val seed = JsonParser.parseString(File(TestSupport.SEED).readText()).asJsonObject
        seed.getAsJsonObject("shareStatus").add("rules", JsonArray())
        openProfile(1, File.createTempFile("seed", ".json").apply { writeText(seed.toString()) }.path)
        // Gives the full menu three seconds to appear and swallows the timeout, so an entry that
        // shows late is still caught by assertMenu.
        runCatching { compose.waitUntil(3_000) { has("我的团队") } }
        assertMenu(REDUCED + "账号注销", FULL - REDUCED)
    }

    @Test fun loggedOutUsersAreSentToLogin() {
        openProfile(null)
        compose.waitUntil(10_000) { has("我的团队") }
        assertMenu(FULL, listOf("账号注销"))
        (FULL - listOf("分润规则", "联系方式", "关于我们") + listOf("余额(元)", "点击登录")).forEach {
            // The loop covers six entries plus 余额(元) and 点击登录. Each must lead to 微信登录 without
            // 分享链接, and back returns to the menu before the next one. The three entries left out
            // are checked by menuRoutesWhenLoggedIn.
            compose.onNodeWithText(it).performClick()
            compose.waitUntil(10_000) { has("微信登录") }
            compose.onNodeWithText("分享链接").assertDoesNotExist()
            back()
        }
    }

    @Test fun menuRoutesWhenLoggedIn() {
        openProfile(1)
        compose.waitUntil(10_000) { has("我的团队") }
        compose.onNodeWithText("联系方式").performClick()
        compose.onNodeWithText("如有疑问，请联系客服").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("分润规则").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://promo.example/rule.html", intent.dataString)
        }
        // From here on Robolectric refuses to start activities that nothing resolves. The second
        // click on 分润规则 therefore cannot open the link, and the toast is checked instead.
        shadowOf(ctx as Application).checkActivities(true)
        compose.onNodeWithText("分润规则").performClick()
        compose.waitForIdle()
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("关于我们").performClick()
        compose.waitUntil(10_000) { has("版本号：1.0.0") }
        back()
        compose.onNodeWithText("观看记录").performClick()
        compose.waitUntil(10_000) { has("我的收藏") }
        back()
        compose.onNodeWithText("余额(元)").performClick()
        compose.waitUntil(10_000) { has("提现方式") }
        back()
        compose.onNodeWithContentDescription("退出登录").performClick()
        compose.waitUntil(10_000) { has("点击登录") }
        assertNull(UserManager.getUserInfoSync(ctx))
    }

    private fun adView(): View? {
        var found: View? = null
        fun walk(v: View) {
            // Only attached TextViews count, so a view detached after a reload or a dislike is not
            // found. If several match, the last one visited wins.
            if (v is TextView && v.text.toString() == "广告" && v.isAttachedToWindow) found = v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    @Test fun bannerReloadsOnClickAndGoesOnDislike() {
        openProfile(null)
        compose.waitRunning { adView() != null }
        val first = adView()!!
        scenario.onActivity { first.performClick() }
        // !== asks for a new view instance, so the same view refreshed in place does not end the
        // wait.
        compose.waitRunning { adView().let { it != null && it !== first } }
        scenario.onActivity { adView()!!.performLongClick() }
        compose.waitRunning { adView() == null }
    }

    @Test fun bannerIsReleasedWhenTheProfileGoes() {
        openProfile(null)
        compose.waitRunning { adView() != null }
        val ad = adView()!!
        // Closing the scenario destroys the activity, and that must take the ad view out of its
        // container.
        scenario.close()
        assertNull(ad.parent)
    }
}
