/*
 * Robolectric UI tests that check the pages the app opens as in-app web views, against
 * TestSupport's API server. Each test calls start(), which wipes app data, stores privacy consent,
 * launches MainActivity, dismisses the first dialog and waits for the tabs. One test opens the two
 * legal rows of the 关于我们 page in turn. The other edits a banner in the seed and checks that its
 * title and URL reach the web route unchanged.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.ui.MainActivity
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutWebTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Searches the view tree depth-first for the first WebView and returns null while none is
     * attached, so the waits below can keep polling.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    private lateinit var activity: MainActivity

    /** Consent stored, the app started, the update dialog dismissed. */
    private fun start() {
        // Cleaning runs on its own thread and is joined, so it has finished before consent is
        // written and the activity starts.
        thread { TestSupport.clean(app) }.join()
        runBlocking { AppSettingsManager.setAppAgreePrivacy(app, true) }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitForText("取消")
        compose.onNodeWithText("取消").performClick()
        waitForText("我的")
    }

    @Test fun aboutShowsTheVersionAndItsRowsOpenTheirPages() {
        start()
        compose.onNodeWithText("我的").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("关于我们"))
        compose.onNodeWithText("关于我们").performClick()
        waitForText("版本号：1.0.0")

        for ((row, url) in listOf("用户协议" to AppSettingsManager.termsUrl, "隐私政策" to AppSettingsManager.privacyUrl)) {
            compose.onNodeWithText(row).performClick()
            // Robolectric's shadow records the last URL the WebView was asked to load, and each
            // row must load exactly its own settings URL.
            compose.waitRunning { activity.window.decorView.webView()?.let { shadowOf(it).lastLoadedUrl } == url }
            compose.onNodeWithText(row).assertExists()
            compose.onNodeWithText("版本号：1.0.0").assertDoesNotExist()
            compose.onNodeWithContentDescription("返回").performClick()
            waitForText("版本号：1.0.0")
        }
        activity.onBackPressedDispatcher.onBackPressed()
        waitForText("关于我们")
        compose.onNodeWithText("版本号：1.0.0").assertDoesNotExist()
    }

    @Test fun theWebRouteGetsTitleAndUrlBackAsGiven() {
        // The space, the & and the Chinese characters check that the route passes both values
        // through without re-encoding or cutting them.
        val (title, url) = "Spring Gala 春晚特辑" to "https://example.com/gala?a=1&b=x y"
        val seed = JsonParser.parseString(File(TestSupport.SEED).readText()).asJsonObject
        seed.getAsJsonArray("banners")[0].asJsonObject.apply { addProperty("title", title); addProperty("linkUrl", url) }
        // Restarts the server on a temporary copy of the seed whose first banner holds these
        // values.
        TestSupport.server(File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText("$seed") }.path)
        start()
        waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.waitRunning { activity.window.decorView.webView()?.let { shadowOf(it).lastLoadedUrl } == url }
        // When the home tab's 换一批 button is gone, the web page has replaced the home screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("换一批").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(title).assertExists()
    }
}
