/*
 * Walks through search, category lists, watch records and favorites, starting from MainActivity
 * under Robolectric and Compose. The stub server is set once per class, and each test clears
 * storage. A test may then store a user with logIn, insert records, or write a catalog file named
 * by the djx.catalog property before startMain. Playback is checked through the intent that gets
 * started: assertPlays compares its component and its id and index extras.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.db.bean.DBDramaVO
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Room refuses clearAllTables on the main thread, which is the test's thread here.
    @Before fun setUp() { Thread { TestSupport.clean(context) }.apply { start() }.join() }

    /**
     * Clears the catalog path so one test's file does not reach the next test.
     */
    @After fun tearDown() { System.clearProperty("djx.catalog") }

    /**
     * Polls without throwing, so a text that has not appeared yet is simply retried.
     */
    private fun waitText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the screen's own list (not a row inside it) to the node with this text. */
    private fun scrollTo(text: String) {
        compose.waitUntil(timeoutMillis = 10_000) {
            // Keeps the scrollable node that has no scrollable ancestor, which is the outermost
            // list. filterToOne fails on zero or several such nodes, and performScrollToNode fails
            // while the text is not in the list. runCatching turns each failure into another poll.
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).filterToOne(!hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    /** First start as a user does it: privacy agreed, update dialog dismissed, home shown. */
    private fun startMain() {
        // Nothing is stored, so the privacy dialog comes first, then the update dialog, then the
        // home screen.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("同意并继续")
        compose.onNodeWithText("同意并继续").performClick()
        waitText("取消")
        compose.onNodeWithText("取消").performClick()
        waitText("搜索短剧")
    }

    private fun logIn() = runBlocking {
        UserManager.setToken(context, "seed-token-1")
        UserManager.setUserInfo(context, UserResult(null, "0", "0", true, 1, "测试用户A", "12.34", null, "1234.50", 4, "6", "0", "0", 1, null, null))
    }

    private fun openRecords() {
        compose.onAllNodesWithText("我的")[0].performClick()
        scrollTo("观看记录")
        compose.onNodeWithText("观看记录").performClick()
        waitText("我的收藏")
    }

    private fun playedIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
        // start. If there is none, intent stays null and !! throws.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun assertPlays(id: Long, index: Int) {
        val intent = playedIntent()
        assertEquals(DramaDetailActivity::class.java.name, intent.component?.className)
        // The -1 defaults make a missing extra fail the comparison.
        assertEquals(id, intent.getLongExtra("id", -1))
        assertEquals(index, intent.getIntExtra("index", -1))
    }

    /**
     * The 30 here is the episode total shown as 共30集 on the records screen.
     */
    private fun record(id: Int, dramaId: Long, index: Int, title: String, time: Long) =
        DBDramaVO(id, dramaId, index, null, title, null, 30, time)

    private fun catalog(count: Int, favor: Boolean) {
        // Writes count entries with ids from 2001, titles from 测试剧1, type 测试 and the given
        // isFavor; for example, count 3 gives ids 2001 to 2003. The file is then named in
        // djx.catalog.
        val file = File.createTempFile("dramas", ".json").apply { deleteOnExit() }
        file.writeText((1..count).joinToString(",", "[", "]") {
            """{"id": ${2000 + it}, "title": "测试剧$it", "total": 10, "type": "测试", "isFavor": $favor}"""
        })
        System.setProperty("djx.catalog", file.path)
    }

    private fun searchFor(query: String) {
        // Uses replacement rather than input, so a second search does not append to the first
        // query.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNodeWithText("搜索").performClick()
    }

    @Test fun searchCategoryRecordsAndFavoritesFromMain() {
        logIn()
        runBlocking {
            DbProvider.db(context).dramaDao().run {
                // Drama 1001 has episodes 1 and 3 at times 1000 and 3000, and drama 1004 has
                // episode 2 at 2000. The records screen shows one row per drama, newest first, so
                // 1001 at episode 3 comes before 1004 at episode 2.
                insertIgnore(record(1, 1001, 1, "总裁的契约新娘", 1_000))
                insertIgnore(record(2, 1004, 2, "凤归长安", 2_000))
                insertIgnore(record(3, 1001, 3, "总裁的契约新娘", 3_000))
            }
        }
        startMain()

        compose.onNodeWithText("搜索短剧").performClick()
        // 归 appears in both 赘婿归来 and 凤归长安.
        compose.onNode(hasSetTextAction()).performTextInput("归")
        compose.onNodeWithText("搜索").performClick()
        waitText("赘婿归来")
        compose.onNodeWithText("凤归长安").performClick()
        // A search result plays from index 1 even though a record of episode 2 exists.
        assertPlays(1004, 1)
        compose.onNodeWithContentDescription("返回").performClick()

        // The category sits in the home screen's outer list, so it is scrolled into view first.
        scrollTo("古装")
        compose.onNodeWithText("古装").performClick()
        waitText("盛世嫡女")
        listOf("凤归长安", "医妃倾城", "锦衣夜行").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("重回十八岁").assertDoesNotExist()
        compose.onNodeWithContentDescription("返回").performClick()

        openRecords()
        val rows = compose.onAllNodesWithText("观看至", substring = true)
        rows.assertCountEquals(2)
        rows[0].assertTextContains("观看至第3集 / 共30集")
        rows[1].assertTextContains("观看至第2集 / 共30集")
        compose.onNodeWithText("总裁的契约新娘").performClick()
        assertPlays(1001, 3)
        // The first 删除 belongs to the top row, drama 1001 at episode 3.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        // The row goes; the drama's earlier episode stored before it shows in its place.
        compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodesWithText("观看至第3集 / 共30集").fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("观看至第1集 / 共30集").assertExists()
        compose.onNodeWithText("凤归长安").assertExists()

        compose.onNodeWithText("我的收藏").performClick()
        waitText("闪婚后老公掉马了")
        compose.onNodeWithText("总裁的契约新娘").performClick()
        // After the deletion, 1001's favorite plays index 1, matching its one remaining record.
        assertPlays(1001, 1)
    }

    @Test fun blankQueryKeepsTheResultsShown() {
        startMain()
        compose.onNodeWithText("搜索短剧").performClick()
        searchFor("归")
        waitText("赘婿归来")
        // Three spaces: the results for 归 must stay, and 重回十八岁, which lacks 归, stays absent.
        searchFor("   ")
        compose.waitForIdle()
        compose.onNodeWithText("赘婿归来").assertExists()
        compose.onNodeWithText("凤归长安").assertExists()
        compose.onNodeWithText("重回十八岁").assertDoesNotExist()
    }

    @Test fun favoritesShowEmptyTextWhenThereAreNone() {
        // isFavor false on every entry leaves the favorites empty.
        catalog(3, favor = false)
        logIn()
        startMain()
        openRecords()
        compose.onNodeWithText("我的收藏").performClick()
        waitText("暂无收藏")
    }

    private fun pageToTheEnd() {
        waitText("测试剧1")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        waitText("测试剧12")
        // Waiting until no indeterminate progress bar remains lets any loading finish. Each of the
        // last two titles must then show exactly once, so a page added twice would fail.
        compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        compose.onAllNodesWithText("测试剧11").assertCountEquals(1)
        compose.onAllNodesWithText("测试剧12").assertCountEquals(1)
    }

    @Test fun categoryAndFavoritesPageToTheEnd() {
        // Twelve favored entries of type 测试 fill both the 测试 category and the favorites list.
        catalog(12, favor = true)
        logIn()
        startMain()
        scrollTo("测试")
        compose.onNodeWithText("测试").performClick()
        pageToTheEnd()
        compose.onNodeWithContentDescription("返回").performClick()
        openRecords()
        compose.onNodeWithText("我的收藏").performClick()
        pageToTheEnd()
    }
}
