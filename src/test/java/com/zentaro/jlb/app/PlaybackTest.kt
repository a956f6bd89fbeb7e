/*
 * Exercises DramaDetailActivity, a view-based screen whose TextViews are found by walking the
 * decor view. The screen is launched with id and index extras; one test instead checks that the
 * home grid starts it with those extras. StandInAds sets the ad's ecpm or a load failure for each
 * test. openAd builds the RewardAdActivity that the player started, and closeAd finishes it and
 * destroys it. The reward is read from rewardAmountText and from the dialog's tv_amount. Watch
 * history is read through the DAO and with a raw COUNT on the drama table. Most steps idle the
 * main looper, so posted work has run before the checks.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.openadsdk.stub.RewardAdActivity
import com.bytedance.sdk.openadsdk.stub.StandInAds
import com.google.gson.Gson
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity
import com.zentaro.jlb.stub.server.ApiStubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import kotlin.concurrent.thread

/** DramaDetailActivity, started as MainNavHost starts it, against the drama and ad stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    companion object {
        /**
         * The server instance that TestSupport.server() returns; one test locks on it.
         */
        private lateinit var server: ApiStubServer
        @JvmStatic @BeforeClass fun server() { server = TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks DbProvider for the database.
     */
    private val dao get() = DbProvider.db(app).dramaDao()

    @Before fun setUp() {
        TestSupport.server()
        thread { TestSupport.clean(app) }.join() // off the test thread: Room refuses the main one
        runBlocking {
            UserManager.setToken(app, "seed-token-1")
            // A user parsed from JSON that has only a uid.
            UserManager.setUserInfo(app, Gson().fromJson("{\"uid\":1}", UserResult::class.java))
        }
    }

    @Test fun lockedEpisodeUnlocksByRewardAdAndHistoryKeepsLatestEpisodePerDrama() {
        StandInAds.setEcpm("150")
        // Episode 3, then 4, of drama 1002: two history rows; use closes the player afterwards.
        play(1002, 3).use { click(it, "下一集"); compose.waitRunning { rows() == 2 } }
        val player = play(1001, 20)
        assertEquals(true, shows(player, "第20集"))
        click(player, "下一集")
        // Going on from episode 20 starts the reward ad, which is opened here.
        val ad = openAd(player)
        // The tests expect ecpm 150 to show 1.50; 1 to show 0.01; 0.9 to show 0.00.
        compose.waitRunning { shows(player, "第21集") && amount(player) == "1.50" }
        closeAd(ad)
        assertEquals("1.50", dialogAmount())
        val reward = JSONObject(get("api/front/user/reward/record/list"))
            .getJSONObject("data").getJSONArray("list").getJSONObject(0)
        assertEquals(3, reward.getInt("adType"))
        assertEquals("1.50", reward.getString("actRewardAmount"))
        // Four rows: 1002 episodes 3 and 4, and 1001 episodes 20 and 21.
        compose.waitRunning { rows() == 4 }
        val history = runBlocking { dao.fetchGroupedLatestOrdered() }.map { it.dramaId to it.dramaIndex }
        // Grouped to the latest episode per drama, with the drama watched last first.
        assertEquals(listOf(1001L to 21, 1002L to 4), history)
        player.close()
    }

    @Test fun dramaClickOnHomeStartsPlaybackWithIdAndIndex() {
        ActivityScenario.launch(MainActivity::class.java).use { main ->
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("取消").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("取消").performClick()
            // The home grid: the node that scrolls to an index and contains 换一批.
            val grid = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("换一批")))
            // Retries while the grid's items are still loading.
            compose.waitUntil(10_000) { runCatching { grid.performScrollToNode(hasText("重回十八岁")) }.isSuccess }
            compose.onAllNodesWithText("重回十八岁")[0].performClick()
            main.onActivity {
                // The intent MainActivity started for the tap, read without launching the detail
                // screen.
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(DramaDetailActivity::class.java.name, intent.component!!.className)
                assertEquals(1002L, intent.getLongExtra("id", 0))
                assertEquals(1, intent.getIntExtra("index", 0))
            }
        }
    }

    @Test fun rewardDialogOnlyFromOneCent() {
        StandInAds.setEcpm("0.9")
        play(1004, 21).use { player ->
            val ad = openAd(player)
            // The episode unlocks even when the amount rounds to 0.00.
            compose.waitRunning { shows(player, "第21集") && amount(player) == "0.00" }
            closeAd(ad)
            // No dialog was shown at all below one cent.
            assertNull(ShadowDialog.getLatestDialog())
        }
        StandInAds.setEcpm("1")
        play(1005, 21).use { player ->
            val ad = openAd(player)
            compose.waitRunning { amount(player) == "0.01" }
            closeAd(ad)
            assertEquals("0.01", dialogAmount())
        }
    }

    @Test fun adClosedBeforeTheServerAnswersShowsTheRewardOnceItDoes() {
        StandInAds.setEcpm("150")
        play(1010, 21).use { player ->
            synchronized(server) { // the server answers only once this block ends
                val ad = openAd(player)
                compose.waitRunning { shows(player, "第21集") }
                closeAd(ad)
            }
            // The dialog appears only once the server answers, after the ad was already closed.
            compose.waitRunning { dialogAmount() == "1.50" }
        }
    }

    @Test fun adLoadFailureToastsAndUnlocksNothing() {
        StandInAds.setLoadFailure(40001, "no fill")
        play(1006, 20).use { player ->
            click(player, "下一集")
            // The toast is read straight after the click because click idles the looper.
            assertEquals("广告加载失败", ShadowToast.getTextOfLatestToast())
            assertEquals(true, shows(player, "未解锁"))
            player.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
            compose.waitRunning { rows() == 1 }
            // Only the starting episode was saved.
            assertEquals(listOf(1006L to 20), runBlocking { dao.fetchGroupedLatestOrdered() }.map { it.dramaId to it.dramaIndex })
        }
    }

    @Test fun revisitedEpisodesAreSavedOnce() {
        play(1007, 1).use { player ->
            click(player, "下一集")
            click(player, "上一集")
            click(player, "下一集")
            click(player, "下一集")
            // saves run in order, so once episode 3 is in, the repeats of 1 and 2 have been handled
            compose.waitRunning { runBlocking { dao.exists(1007, 3) } == 1 }
            // Episodes 1, 2, 1, 2, 3 give three rows, one per episode.
            assertEquals(3, rows())
        }
    }

    /**
     * The main looper is idled so the screen's posted work has run before the test reads it.
     */
    private fun play(id: Long, index: Int): ActivityScenario<DramaDetailActivity> = ActivityScenario.launch<DramaDetailActivity>(
        Intent(app, DramaDetailActivity::class.java).putExtra("id", id).putExtra("index", index)
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Lists the view and all its descendants, parent before children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shows(s: ActivityScenario<DramaDetailActivity>, text: String): Boolean {
        var found = false
        // An exact text match, so 第2集 does not match 第20集.
        s.onActivity { a -> found = views(a.window.decorView).any { it is TextView && it.text.toString() == text } }
        return found
    }

    private fun click(s: ActivityScenario<DramaDetailActivity>, text: String) {
        // first throws if no TextView has the text, which fails the test.
        s.onActivity { a -> views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun amount(s: ActivityScenario<DramaDetailActivity>): String {
        var text = ""
        // The property is read inside onActivity, on the activity's thread.
        s.onActivity { text = it.rewardAmountText }
        return text
    }

    /** The ad screen the reward video started, opened as the system would. */
    private fun openAd(s: ActivityScenario<DramaDetailActivity>) = run {
        var intent: Intent? = null
        // nextStartedActivity consumes the intent, so each ad can be opened only once.
        s.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(RewardAdActivity::class.java.name, intent!!.component!!.className)
        // setup takes the activity through create, start and resume, as opening it would.
        Robolectric.buildActivity(RewardAdActivity::class.java, intent).setup()
    }

    /** The user closes the ad screen. */
    private fun closeAd(ad: org.robolectric.android.controller.ActivityController<RewardAdActivity>) {
        // finish comes first, so the activity is finishing when its lifecycle ends.
        ad.get().finish()
        ad.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when no dialog has been shown or the latest one has been dismissed.
     */
    private fun dialogAmount(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.tv_amount)?.text?.toString()

    /**
     * Counts rows with raw SQL, so repeated saves of the same episode would show.
     */
    private fun rows(): Int = DbProvider.db(app).openHelper.readableDatabase
        .query("SELECT COUNT(*) FROM drama").use { it.moveToFirst(); it.getInt(0) }

    private fun get(path: String): String = (URL(System.getProperty("jlb.api.baseUrl") + path).openConnection()).run {
        // Sends the same authorisation header as seed user 1's token.
        setRequestProperty("Authori-zation", "TOKEN_USER:seed-token-1")
        getInputStream().bufferedReader().readText()
    }
}
