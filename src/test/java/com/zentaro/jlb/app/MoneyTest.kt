/*
 * Checks the withdrawal screen reached from 我的 → 提现. setUp logs in seed user 1 on a freshly seeded
 * server. Tests that need other data call login again with a seed edit, and this must happen
 * before openMoney. pickImage answers the app's image request with a 4×4 PNG, standing in for the
 * user's choice. records() reads the server's withdrawal count, so refused attempts can be shown
 * to add nothing. formatAmount is also tested directly as a pure function.
 */
package com.zentaro.jlb.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.zentaro.jlb.app.api.ApiClient
import com.zentaro.jlb.app.api.ApiService
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.PayManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.app.ui.mine.formatAmount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val api by lazy { ApiClient.retrofit.create(ApiService::class.java) }
    /**
     * Fails with the !! if the property is unset; it is used to build seeded file URLs and to
     * check the uploaded QR URL's prefix.
     */
    private val base get() = System.getProperty("jlb.api.baseUrl")!!

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs first in every test; a test that calls login again replaces the server and the stored
     * user.
     */
    @Before fun setUp() = login()

    @After fun tearDown() { scenario?.close() }

    /** Seeds the server (optionally edited), empties the app and stores seed user 1 as logged in. */
    private fun login(edit: (com.google.gson.JsonObject) -> Unit = {}) {
        val seed = JsonParser.parseString(File(TestSupport.SEED).readText()).asJsonObject.also(edit)
        TestSupport.server(File.createTempFile("seed", ".json").apply { writeText(seed.toString()) }.path)
        thread { TestSupport.clean(ctx) }.join() // clearAllTables refuses the main thread
        runBlocking {
            AppSettingsManager.setAppAgreePrivacy(ctx, true)
            UserManager.setToken(ctx, "seed-token-1")
            UserManager.setUserInfo(ctx, api.getUserInfo().data)
        }
    }

    private fun waitText(text: String) =
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitToast(text: String) =
        compose.waitRunning { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The total of the server's withdrawal records; the seed has 4.
     */
    private fun records() = runBlocking { api.extractRecordList(mapOf("page" to 1)).data!!.total }

    /**
     * hasClickAction skips non-clickable texts such as labels, and the scroll brings the control
     * on screen before it is tapped.
     */
    private fun node(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /** Starts the app, dismisses the update dialog and taps 提现 under the balance on 我的. */
    private fun openMoney(): ActivityScenario<MainActivity> {
        // Also kept in the field, so tearDown closes it.
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { this.scenario = it }
        waitText("取消")
        compose.onNodeWithText("取消").performClick()
        waitText("我的")
        compose.onAllNodesWithText("我的").onFirst().performClick()
        waitText("余额(元)")
        compose.onNodeWithText("提现").performClick()
        waitText("提现方式")
        return scenario
    }

    /** Answers the image picker with a small PNG. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>) {
        val png = File(ctx.cacheDir, "qr.png")
        // Writes a real PNG so the app can read and upload the picked file.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario.onActivity { a ->
            val sent = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, sent.intent.action)
            shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
    }

    @Test fun withdrawFromTheBalance() {
        val scenario = openMoney()
        waitText("12.34元")
        compose.onNodeWithText("6.00元").assertExists()
        compose.onNodeWithText("上传收款码").performClick()
        pickImage(scenario)
        waitText("重新上传")
        compose.onNodeWithContentDescription("收款码").assertExists()
        compose.onNodeWithText("请输入微信昵称").performTextInput("小王")
        node("10元").performClick()
        node("提现").performClick()
        waitToast("提现成功")
        // After 10元 is taken from the 12.34元 shown before, the balance reads 2.34元.
        waitText("2.34元")
        assertEquals("小王", PayManager.getWeChatNickSync(ctx))
        // The saved QR is the server's upload URL, not the local file URI.
        assertTrue(PayManager.getWeChatQrSync(ctx)!!.startsWith(base + "files/upload/"))

        compose.onNodeWithText("记录").performClick()
        // The new ¥10.00 record lists together with the seeded statuses, whose rows are scrolled
        // to below.
        waitText("¥10.00")
        compose.onNodeWithText("小王").assertExists()
        compose.onAllNodesWithText("审核中").onFirst().assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("原因：收款码无法识别"))
        compose.onNodeWithText("未通过").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("已提现"))
    }

    @Test fun withdrawRecordsPageToTheOldest() {
        // Adds 20 copies of withdrawals[3] with money 3; each copy is deep so that the original
        // keeps its own amount.
        login { seed -> seed.getAsJsonArray("withdrawals").apply { repeat(20) { add(this[3].deepCopy().asJsonObject.apply { addProperty("money", 3) }) } } }
        openMoney()
        compose.onNodeWithText("记录").performClick()
        // Waits for the first page before the next page is set to fail.
        waitText("¥3.00")
        TestSupport.failNextPage(compose) // the second page fails once, then loads at the end again
        // 24 records, newest first, 20 a page: the oldest comes with the second page
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("¥5.00")) }.isSuccess }
    }

    @Test fun savedPayInfoIsRestoredPerTab() {
        runBlocking {
            // The two are saved in this order: WeChat with a QR URL, then Alipay without one.
            PayManager.saveWeChat(ctx, "微信号", base + "files/qr-sample.png")
            PayManager.saveAlipay(ctx, "支付宝号", null)
        }
        openMoney()
        // the method saved last opens, with its own nick; it has no QR yet
        waitText("支付宝号")
        compose.onNodeWithText("上传收款码").assertExists()
        compose.onNodeWithText("微信").performClick()
        waitText("微信号")
        compose.onNodeWithContentDescription("收款码").assertExists()
    }

    @Test fun checksStopTheWithdrawalAndRefusalsShowTheServersMessage() {
        val scenario = openMoney()
        waitText("12.34元")
        node("提现").performClick()
        // The checks run in a fixed order: the nickname first, then the QR.
        waitToast("微信昵称不能为空")
        compose.onNodeWithText("请输入微信昵称").performTextInput("小王")
        node("提现").performClick()
        waitToast("上传微信收款码")
        // Refused attempts add no record on the server.
        assertEquals(4, records())

        compose.onNodeWithText("上传收款码").performClick()
        pickImage(scenario)
        waitText("重新上传")
        node("提现").performClick() // no amount chosen: 0 yuan is refused
        waitToast("提现金额不能低于1元")
        // The button is still usable after a refused attempt.
        node("提现").assertIsEnabled()
        assertEquals(4, records())
    }

    @Test fun amountsAndOptionsFollowTheServersRate() {
        login { seed ->
            seed.addProperty("rate", 50)
            seed.getAsJsonArray("users")[0].asJsonObject.addProperty("coins", "499.90")
        }
        openMoney()
        // 499.90 coins at rate 50 is 9.998, which floors to 9.99元.
        waitText("9.99元")
        // 5元 needs 250 coins, which is within the 499.
        node("5元").assertIsEnabled()
        node("10元").assertIsNotEnabled() // 499 whole coins < 10 × 50
    }

    @Test fun formatAmountFloorsCoinsToYuan() {
        // formatAmount(coins, rate) floors coins ÷ rate to two decimals: 1234.5 ÷ 100 = 12.345
        // gives 12.34.
        assertEquals("12.34", formatAmount("1234.5", 100))
        // 12.999 floors to 12.99 rather than rounding to 13.00.
        assertEquals("12.99", formatAmount("1299.9", 100))
        assertEquals("0.29", formatAmount("29", 100))
        // Text that is not numeric gives 0.00 instead of throwing.
        assertEquals("0.00", formatAmount("abc", 100))
        // The rate is a parameter: 0.70 ÷ 10 gives 0.07.
        assertEquals("0.07", formatAmount("0.70", 10))
    }
}
