/*
 * Checks the paged lists reached from 我的 (commission, team, rank and reward) and some
 * ApiRepository calls against the local API server. login rebuilds the server from the seed JSON
 * after an optional edit and empties the app. It then stores consent, the token and the user that
 * getUserInfo returns. Expected texts are read through ApiService before the screen opens, so the
 * assertions follow the seed rather than fixed values. openMenu launches the app on its first call
 * and goes back from the current list on later calls. scrollUntil retries until a later page has
 * loaded the wanted row.
 */
package com.zentaro.jlb.app

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zentaro.jlb.app.api.ApiClient
import com.zentaro.jlb.app.api.ApiRepository
import com.zentaro.jlb.app.api.ApiResult
import com.zentaro.jlb.app.api.ApiService
import com.zentaro.jlb.app.api.UserDto
import com.zentaro.jlb.app.bean.GroupDataResult
import com.zentaro.jlb.app.bean.NextDataResult
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A Retrofit service used directly by the tests to fetch expected data; it is lazy, so it is
     * created on first use.
     */
    private val api by lazy { ApiClient.retrofit.create(ApiService::class.java) }
    /**
     * Null until openMenu launches the app; openMenu uses it to choose between launching and going
     * back, and tearDown closes it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close() }

    /** Seeds the server (optionally edited), empties the app and stores the token's user as logged in. */
    private fun login(token: String = "seed-token-1", edit: (JsonObject) -> Unit = {}) {
        // The edit runs on the parsed object before it is serialised, so each test can reshape the
        // seed, for example by adding users.
        val seed = JsonParser.parseString(File(TestSupport.SEED).readText()).asJsonObject.also(edit)
        // The edited seed is written to a temporary file, and its path is handed to
        // TestSupport.server.
        TestSupport.server(File.createTempFile("seed", ".json").apply { writeText(seed.toString()) }.path)
        thread { TestSupport.clean(ctx) }.join() // clearAllTables refuses the main thread
        runBlocking {
            AppSettingsManager.setAppAgreePrivacy(ctx, true)
            UserManager.setToken(ctx, token)
            // The stored profile is what the server answers for the token just set, so the profile
            // matches the seed.
            UserManager.setUserInfo(ctx, api.getUserInfo().data)
        }
    }

    private fun waitText(text: String) =
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the list down, item by item, until text shows (the next page loading on the way). */
    private fun scrollUntil(text: String) = compose.waitUntil(timeoutMillis = 15_000) {
        // performScrollToNode throws while no row has the text; runCatching turns that into false,
        // so waitUntil keeps scrolling for up to 15 s while further pages load.
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Starts the app (dismissing the update dialog) or goes back from a list, then taps item on 我的. */
    private fun openMenu(item: String) {
        if (scenario == null) {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            waitText("取消")
            compose.onNodeWithText("取消").performClick()
            waitText("我的")
            compose.onAllNodesWithText("我的").onFirst().performClick()
        } else {
            // Matches a clickable back control whether 返回 is its text or its content description.
            compose.onNode((hasText("返回") or hasContentDescription("返回")) and hasClickAction()).performClick()
        }
        // The 我的 menu is scrolled to the item first, in case it lies below the screen.
        scrollUntil(item)
        compose.onNodeWithText(item).performClick()
    }

    @Test fun commissionListPagesAndOpensTheWithdrawal() {
        login()
        // Taken from page 2, so the scroll below succeeds only if the list loads its second page.
        val last = runBlocking { api.commissionList(mapOf("page" to 2)).data!!.list!!.last().createTime }
        openMenu("分佣明细")
        waitText("可提现:228.80金币")
        compose.onNodeWithText("不可提现:129.60金币").assertExists()
        compose.onNodeWithText("总计:358.40金币").assertExists()
        scrollUntil("冻结中")
        scrollUntil("无效")
        scrollUntil("-10金币")
        scrollUntil(last)
        // Scrolls back to the top so that the control tapped next is on screen.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
        compose.onNode(hasContentDescription("") and hasClickAction()).performClick()
        // Waits for the withdrawal screen's amount, which proves that the tap opened it.
        waitText("2.28元")
    }

    /** 21 more members in uid 1's team: the team, rank and reward lists have two pages. */
    private fun twoPages(seed: JsonObject) {
        // deepCopy keeps users[4] itself unchanged; each copy gets its own uid, openId, unionId,
        // token and nickname so the users do not collide, with a join time one day back.
        val users = seed.getAsJsonArray("users")
        val model = users[4].asJsonObject
        for (uid in 10..30) users.add(model.deepCopy().apply {
            addProperty("uid", uid); addProperty("openId", "o$uid"); addProperty("unionId", "u$uid")
            addProperty("token", "t$uid"); addProperty("nickname", "成员$uid"); addProperty("createTime", "-1d")
        })
    }

    @Test fun teamRankAndRewardListsPageToTheirLastPage() {
        login(edit = ::twoPages)
        // The !! on each call fails the test at once if the server returns no data.
        val lastTeam = runBlocking { api.people(mapOf("page" to 2)).data!!.list.last().nickname }
        val lastRank = runBlocking { api.rank(mapOf("page" to 2)).data!!.list.last().nickname!! }
        val lastReward = runBlocking { api.rewardList(mapOf("page" to 2)).data!!.list.last().createTime }
        openMenu("我的团队")
        scrollUntil(lastTeam)
        openMenu("排行榜")
        scrollUntil(lastRank)
        openMenu("奖励明细")
        scrollUntil(lastReward)
    }

    @Test fun aNextPageThatFailedLoadsWhenTheListReachesItsEndAgain() {
        login(edit = ::twoPages)
        // Each pair holds a menu label and a suspend function that returns one page's shown texts
        // for that list.
        for ((item, page) in listOf<Pair<String, suspend (Int) -> List<String>>>(
            "分佣明细" to { p -> api.commissionList(mapOf("page" to p)).data!!.list!!.map { it.createTime } },
            "我的团队" to { p -> api.people(mapOf("page" to p)).data!!.list.map { it.nickname } },
            "排行榜" to { p -> api.rank(mapOf("page" to p)).data!!.list.map { it.nickname!! } },
            "奖励明细" to { p -> api.rewardList(mapOf("page" to p)).data!!.list.map { it.createTime } })) {
            // The first row of page 1, waited for below to know the list has loaded before the
            // next page is set to fail.
            val first = runBlocking { page(1)[0] }
            openMenu(item)
            waitText(first)
            // The next-page failure is set before scrolling, so the test passes only if the list
            // still reaches page 2's last row.
            TestSupport.failNextPage(compose)
            scrollUntil(runBlocking { page(2).last() }) // times count from the server's new start
        }
    }

    @Test fun emptyListsSayNoData() {
        // The user of seed-token-9 has no entries, and each list shows 暂无数据; openMenu goes back
        // between the lists.
        login("seed-token-9")
        for (item in listOf("我的团队", "奖励明细", "分佣明细")) {
            openMenu(item)
            waitText("暂无数据")
        }
    }

    /**
     * Turns a callback API into a blocking call; the !! holds because the wait ends only once the
     * callback has set the result.
     */
    private fun <T> await(call: ((ApiResult<T>) -> Unit) -> Unit): ApiResult<T> {
        var result: ApiResult<T>? = null
        call { result = it }
        compose.waitRunning { result != null }
        return result!!
    }

    @Test fun apiCallsWithNoScreenAnswerFromTheServer() {
        login()
        assertEquals("小明", (await<UserDto> { ApiRepository.fetchUser("2", it) } as ApiResult.Success).data.nickname)
        // uid 99 is not in the seed, and the repository gives an Error with code 404.
        assertEquals(404, (await<UserDto> { ApiRepository.fetchUser("99", it) } as ApiResult.Error).code)
        // 小芳 (-2h) and 大刘 (-1h) joined under uid 1's team; today is Shanghai's day
        val now = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
        // Counts how many of the two join times still fall on today's date: at 10:00 both do (2);
        // at 01:30, 2 h back is the day before (1); at 00:30, neither does (0).
        val today = listOf(2L, 1L).count { now.minusHours(it).toLocalDate() == now.toLocalDate() }
        assertEquals(ApiResult.Success(GroupDataResult(7, 4, today)), await<GroupDataResult> { ApiRepository.groupData(it) })
        assertEquals(ApiResult.Success(NextDataResult(4, 6)), await<NextDataResult> { ApiRepository.nextData(it) })
    }
}
