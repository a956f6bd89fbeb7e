/*
 * Tests how the app starts: the privacy dialog, the version check and its update dialog,
 * downloading and installing an update, and what is stored and started after consent. StartTest
 * covers a first start, SecondStartTest a start with consent already stored, and
 * FailedVersionCheckStartTest a start whose version answer cannot be read. seedWithVersion edits
 * the version object in a copy of the seed, and the test hands that path to TestSupport.server
 * before launching.
 */
package com.zentaro.jlb.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.umeng.commonsdk.UMConfigure
import com.zentaro.jlb.app.base.JinlebaoApplication
import com.zentaro.jlb.app.manager.AdManager
import com.zentaro.jlb.app.manager.AdState
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.appDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.zentaro.jlb.app.ui.MainActivity
import com.zentaro.jlb.stub.server.ApiStubServer
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Waits until a node shows text. */
private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Launches MainActivity as the launcher does and hands back the activity. */
private fun startMain(): MainActivity {
    // onActivity runs synchronously, so activity is set before the return.
    lateinit var activity: MainActivity
    ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /**
         * Kept so the first test can fetch the APK itself from baseUrl and compare the bytes.
         */
        private lateinit var server: ApiStubServer
        @JvmStatic @BeforeClass fun server() { server = TestSupport.server() }

        /** The seed, its version answer changed as given. */
        fun seedWithVersion(vararg change: Pair<String, Any>): String {
            val seed = JsonParser.parseString(File(TestSupport.SEED).readText()).asJsonObject
            val version = seed.getAsJsonObject("version")
            // Booleans go in as JSON booleans and anything else as its string form. So "apkUrl" to
            // "/files/missing.apk" stays a string, and "step" to "broken" gives a step that is not
            // a number.
            for ((key, value) in change) if (value is Boolean) version.addProperty(key, value) else version.addProperty(key, "$value")
            return File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText("$seed") }.path
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun clean() {
        // Puts back the default seed, since several tests here switch the server to an edited one.
        TestSupport.server()
        thread { TestSupport.clean(app) }.join() // Room refuses the main thread
    }

    private fun agree() {
        // The consent dialog must be showing before agreeing.
        compose.onNodeWithText("温馨提示").assertExists()
        compose.onNodeWithText("同意并继续").performClick()
    }

    @Test fun firstStartAgreesChecksTheVersionDownloadsAndGoesOnToTheTabs() {
        startMain()
        agree()
        compose.waitForText("发现新版本 1.1.0")
        assertTrue(AppSettingsManager.getAppAgreePrivacy(app))
        val stored = runBlocking { app.appDataStore.data.first() }.asMap().mapKeys { it.key.name }
        // The version answer is stored under app_settings_ keys: step 3, reset_time 5,
        // initial_time 1800 and unlock_num 2.
        assertEquals(listOf(3, 5, 1800, 2), listOf("step", "reset_time", "initial_time", "unlock_num").map { stored["app_settings_$it"] })
        compose.waitRunning { AdManager.djxReadyFlow.value == AdState.SUCCESS }
        assertTrue(UMConfigure.getInitStatus())

        compose.onNodeWithText("下载并安装").performClick()
        val apps = shadowOf(app as Application)
        var install: Intent? = null
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle() // the updater's reports come from its own thread
            // Drains started intents until one has ACTION_VIEW. install keeps the first one found,
            // so later polls stop draining.
            install = install ?: generateSequence { apps.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The install intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = URL(server.baseUrl() + "files/app.apk").readBytes()
        // The downloaded file named by the intent's data path must hold the same non-empty bytes
        // the server serves.
        assertTrue(apk.isNotEmpty() && apk.contentEquals(File(install!!.data!!.path!!).readBytes()))

        // Without forceUpdate, 取消 closes the dialog and the tabs appear.
        compose.onNodeWithText("取消").performClick()
        compose.waitForText("我的")
        compose.onNodeWithText("首页").assertExists()
        compose.onNodeWithText("发现新版本 1.1.0").assertDoesNotExist()
    }

    @Test fun disagreeingLeavesTheApp() {
        val activity = startMain()
        compose.onNodeWithText("无").performClick()
        // Idling the main looper lets the decline be processed before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertFalse(AppSettingsManager.getAppAgreePrivacy(app))
    }

    @Test fun aForcedUpdateCannotBeDismissed() {
        TestSupport.server(seedWithVersion("forceUpdate" to true))
        startMain()
        agree()
        compose.waitForText("发现新版本 1.1.0")
        // A forced update offers no 取消, and the back press below must not close it either.
        compose.onNodeWithText("取消").assertDoesNotExist()
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("发现新版本 1.1.0").assertExists()
        compose.onNodeWithText("首页").assertDoesNotExist()
    }

    @Test fun aFailedDownloadShowsTheErrorText() {
        // With an APK path the download fails on, the error text shows and 取消 is still offered.
        TestSupport.server(seedWithVersion("apkUrl" to "/files/missing.apk"))
        startMain()
        agree()
        compose.waitForText("下载并安装")
        compose.onNodeWithText("下载并安装").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("下载失败，请稍后重试").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("取消").assertExists()
    }

    @Test fun noUpgradeGoesStraightOn() {
        // With upgrade false, no update dialog appears after consent.
        TestSupport.server(seedWithVersion("upgrade" to false))
        startMain()
        agree()
        compose.waitForText("首页")
        compose.onNodeWithText("取消").assertDoesNotExist()
    }
}

/** A later start, with consent stored: the application starts the SDKs itself and the splash asks nothing. */
@RunWith(RobolectricTestRunner::class)
class SecondStartTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun consentStoredSkipsTheDialogAndTheApplicationStartsTheSdks() {
        val app = ApplicationProvider.getApplicationContext<JinlebaoApplication>()
        // The application has already run onCreate without consent, which leaves the state REJECT.
        // Consent is then stored and onCreate is called again, so the application starts the SDKs.
        assertEquals(AdState.REJECT, AdManager.djxReadyFlow.value)
        runBlocking { AppSettingsManager.setAppAgreePrivacy(app, true) }
        app.onCreate()
        startMain()
        compose.waitForText("发现新版本 1.1.0")
        compose.onNodeWithText("温馨提示").assertDoesNotExist()
        compose.waitRunning { AdManager.djxReadyFlow.value == AdState.SUCCESS }
        assertTrue(UMConfigure.getInitStatus())
    }
}

/** A later process whose version check fails (an answer the app cannot read): the getters read what an earlier start stored. */
@RunWith(RobolectricTestRunner::class)
class FailedVersionCheckStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun settingsStoredEarlierAreReadBack() {
        // A step of "broken" makes the version answer unreadable. This class has no @BeforeClass,
        // so this call is what sets the server.
        TestSupport.server(StartTest.seedWithVersion("step" to "broken"))
        val app = ApplicationProvider.getApplicationContext<JinlebaoApplication>()
        runBlocking {
            AppSettingsManager.setAppAgreePrivacy(app, true)
            // Values an earlier start could have stored, which the getters must read back.
            app.appDataStore.edit { it[intPreferencesKey("app_settings_unlock_num")] = 3; it[intPreferencesKey("app_settings_initial_time")] = 45 }
        }
        startMain()
        compose.waitForText("首页")
        // unlock_num 3 and initial_time 45 come from the stored values. step and reset_time, not
        // written here, read back as 10 and 3 * 60 * 60 = 10800.
        assertEquals(listOf(3, 45, 10, 3 * 60 * 60), listOf(AppSettingsManager.getUnLockNum(app), AppSettingsManager.getInitialTime(app),
            AppSettingsManager.getStep(app), AppSettingsManager.getResetTime(app)))
    }
}
