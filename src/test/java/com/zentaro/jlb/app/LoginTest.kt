/*
 * Checks WeChat login from a first start of the app. startMain agrees to privacy, dismisses the 取消
 * dialog and waits for home. openLogin then taps the avatar and, by default, ticks the agreement
 * toggle. Each test shapes the authorisation through the umeng.wx.* system properties or
 * UMShareAPI.setAuthResult, and through the server's setLoginWithoutToken. It then checks the
 * toast and whether a token and user were stored. tearDown clears the properties so that no test
 * inherits another test's answer.
 */
package com.zentaro.jlb.app

import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.umeng.socialize.UMShareAPI
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        /**
         * The system property names cleared after each test and in the middle of one test.
         */
        private val WX = listOf("umeng.wx.openid", "umeng.wx.unionid", "umeng.wx.name")
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Room refuses clearAllTables on the main thread, which is the test's thread here.
    @Before fun setUp() {
        TestSupport.server()
        // Started and joined at once, so the tables are empty before the test goes on.
        Thread { TestSupport.clean(context) }.apply { start() }.join()
    }

    /**
     * Cleared here, so a later test's login is not answered with this test's openid and name.
     */
    @After fun tearDown() { WX.forEach { System.clearProperty(it) } }

    private fun waitText(text: String) {
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Waits for idle after the text appears, so the next click acts on a settled screen.
        compose.waitForIdle()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitRunning(condition = condition)

    /**
     * Matches only the latest toast; a test that expects the same message twice resets ShadowToast
     * in between.
     */
    private fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** First start as a user does it: privacy agreed, update dialog dismissed, home shown. */
    private fun startMain() {
        ActivityScenario.launch(MainActivity::class.java)
        waitText("同意并继续")
        compose.onNodeWithText("同意并继续").performClick()
        waitText("取消")
        compose.onNodeWithText("取消").performClick()
        waitText("搜索短剧")
    }

    private fun openLogin(tick: Boolean = true) {
        startMain()
        compose.onNodeWithContentDescription("头像").performClick()
        waitText("微信登录")
        // onNode requires exactly one toggleable node; the click must leave it on, otherwise the
        // assertion fails.
        if (tick) compose.onNode(isToggleable()).performClick().assertIsOn()
    }

    private fun openProfile() {
        compose.onAllNodesWithText("我的")[0].performClick()
        waitText("金币")
    }

    /**
     * Returns null when nobody is logged in, and the tests use it as their logged-out check.
     */
    private fun token() = UserManager.getTokenSync(context)

    @Test fun weChatLoginStoresTokenAndUserAndProfileShowsThem() {
        System.setProperty("umeng.wx.openid", "wx-new-openid")
        System.setProperty("umeng.wx.unionid", "wx-new-unionid")
        System.setProperty("umeng.wx.name", "阿新")
        openLogin()
        compose.onNodeWithText("微信登录").performClick()
        waitToast("登录成功")
        waitText("搜索短剧")
        assertNotNull(token())
        assertEquals("阿新", UserManager.getUserInfoSync(context)?.nickname)
        openProfile()
        waitText("阿新")
        // The test expects the server to give this new openid the ID 10.
        compose.onNodeWithText("ID：10").assertExists()
    }

    @Test fun untickedAgreementOnlyToasts() {
        openLogin(tick = false)
        compose.onNodeWithText("微信登录").performClick()
        // No login request is made while the agreement is unticked; only the toast shows, and no
        // token is stored.
        waitToast("请阅读并同意《用户协议》和《隐私政策》")
        compose.waitForIdle()
        assertNull(token())
    }

    @Test fun refusedOrCancelledAuthorisationShowsItsMessage() {
        openLogin()
        // An error result with a message is expected to show that message as the toast.
        UMShareAPI.setAuthResult(UMShareAPI.RESULT_ERROR, "用户拒绝授权")
        compose.onNodeWithText("微信登录").performClick()
        waitToast("用户拒绝授权")
        // A cancel result with a null message is expected to fall back to the 取消授权 toast.
        UMShareAPI.setAuthResult(UMShareAPI.RESULT_CANCEL, null)
        compose.onNodeWithText("微信登录").performClick()
        waitToast("取消授权")
        compose.onNodeWithText("微信登录").assertExists()
        assertNull(token())
    }

    @Test fun refusedLoginOrAnswerWithoutTokenFailsAndStoresNothing() {
        // Blank openid and unionid are expected to make the login fail.
        System.setProperty("umeng.wx.openid", "")
        System.setProperty("umeng.wx.unionid", "")
        openLogin()
        compose.onNodeWithText("微信登录").performClick()
        waitToast("登录失败")
        WX.forEach { System.clearProperty(it) }
        // Without the reset, the 登录失败 toast from the first attempt would satisfy the second wait
        // at once.
        ShadowToast.reset()
        // The server now answers the login without a token, and that must also fail and store
        // nothing.
        TestSupport.server().setLoginWithoutToken(true)
        compose.onNodeWithText("微信登录").performClick()
        waitToast("登录失败")
        compose.waitForIdle()
        assertNull(token())
        assertNull(UserManager.getUserInfoSync(context))
        compose.onNodeWithText("微信登录").assertExists()
    }

    @Test fun answer401LogsOut() {
        runBlocking {
            UserManager.setToken(context, "stale-token")
            // A logged-in state the server will reject: the token does not match any seed user.
            UserManager.setUserInfo(context, UserResult(null, "0", "0", true, 1, "测试用户A", "12.34", null, "1234.50", 4, "6", "0", "0", 1, null, null))
        }
        startMain()
        openProfile() // the profile asks the server for the user: 401
        // Waits because the logout happens only after the profile's request comes back with a 401.
        waitFor { token() == null }
        assertNull(UserManager.getUserInfoSync(context))
        waitText("点击登录")
    }
}
