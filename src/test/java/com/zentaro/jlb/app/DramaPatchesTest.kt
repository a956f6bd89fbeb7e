/*
 * Plays episodes in DramaDetailActivity and checks two effects. Each episode shown is appended to
 * the drama SDK's history cache file as <id>_<index>. The ad detector reports nothing while a
 * reward ad is open and a close event once it is gone. setUp wipes app data, starts the drama SDK
 * so that trackCacheFile is set, and drains the main looper. play() launches the detail activity
 * and drains the looper again.
 */
package com.zentaro.jlb.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.commonsdk.api.detector_api.AdEventType
import com.bytedance.sdk.commonsdk.api.detector_api.InitConfig
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaNetCacheManager
import com.bytedance.sdk.djx.proguard3.h.AdDetectorManager
import com.bytedance.sdk.openadsdk.stub.RewardAdActivity
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.ui.djx.DramaDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

/** The drama SDK patches (watch-history cache writer, ad detector) as playback drives them. */
@RunWith(RobolectricTestRunner::class)
class DramaPatchesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider afresh.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        thread { TestSupport.clean(app) }.join() // off the test thread: Room refuses the main one
        // As the ad SDK's start does once it is up: the drama SDK points its history cache at this app.
        AdManager.initDJXSDK(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun historyCacheGetsEachEpisodeAndDetectorReportsTheAdClose() {
        // A detector of the test's own, initialised with the app before any ad is shown.
        val detector = AdDetectorManager().apply { initialize(InitConfig(app)) }
        val file = DramaNetCacheManager.trackCacheFile!!
        play(1005, 20).use { player ->
            player.onActivity { a -> views(a.window.decorView).first { it is TextView && it.text.toString() == "下一集" }.performClick() }
            // Lets the click's work run, including the start of the ad activity that is read next.
            shadowOf(Looper.getMainLooper()).idle()
            var intent: Intent? = null
            player.onActivity { intent = shadowOf(it).nextStartedActivity }
            // Created and started but not yet resumed, so shownAt is taken just before the ad
            // becomes visible.
            val ad = Robolectric.buildActivity(RewardAdActivity::class.java, intent).create().start()
            val shownAt = SystemClock.elapsedRealtime()
            ad.resume().visible()
            // Playing episode 20 and then pressing 下一集 leaves 1005_20 and 1005_21 as the file's
            // last two lines.
            compose.waitRunning { file.exists() && file.readLines().takeLast(2) == listOf("1005_20", "1005_21") }

            // While the ad is still open, the detector has no event: not successful, code 20001,
            // no data.
            val none = detector.detect()
            assertFalse(none.isSuccess)
            assertEquals(20001, none.code)
            assertNull(none.data)

            // Advances Robolectric's clock by 5 s while the ad stays open, and shown measures the
            // time since shownAt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val shown = SystemClock.elapsedRealtime() - shownAt
            ad.get().finish()
            ad.pause().stop().destroy()
            // Finishing and destroying the ad activity yields the close event, which carries the
            // ad type, the activity class name and a duration equal to shown.
            val event = detector.detect().data!!
            assertEquals(AdEventType.AD_EVENT_CLOSE, event.type)
            assertEquals(RewardAdActivity.AD_TYPE_REWARD_VIDEO, event.adType)
            assertEquals(RewardAdActivity::class.java.name, event.extra.getString("activity_name"))
            assertEquals(shown, event.extra.getLong("duration"))
        }
    }

    /**
     * With 10000 entries already in both the file and the in-memory set, one more episode empties
     * both and keeps only 1008_2.
     */
    @Test fun historyCacheStartsAfreshPastTenThousandEpisodes() {
        val file = DramaNetCacheManager.trackCacheFile!!
        val earlier = (1..10000).map { "9_$it" }
        // Both stores get the same 10000 entries, so the reset must empty each of them.
        file.writeText(earlier.joinToString("\n", postfix = "\n"))
        DramaNetCacheManager.trackDetailSetCache.addAll(earlier)
        play(1008, 2).use {
            compose.waitRunning { file.exists() && file.readLines() == listOf("1008_2") }
        }
        assertEquals(listOf("1008_2"), DramaNetCacheManager.trackDetailSetCache.toList())
    }

    private fun play(id: Long, index: Int): ActivityScenario<DramaDetailActivity> = ActivityScenario.launch<DramaDetailActivity>(
        Intent(app, DramaDetailActivity::class.java).putExtra("id", id).putExtra("index", index)
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Flattens the view tree depth-first, each parent before its children, so first{} finds the
     * outermost match.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
