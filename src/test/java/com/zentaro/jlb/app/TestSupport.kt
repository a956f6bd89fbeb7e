package com.zentaro.jlb.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import com.bytedance.sdk.openadsdk.stub.StandInAds
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.manager.appDataStore
import com.zentaro.jlb.app.manager.payDataStore
import com.zentaro.jlb.app.manager.userDataStore
import com.zentaro.jlb.stub.server.ApiStubServer
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the API stand-in on loopback (one per test JVM, the app pointed at it, its
 * state reset to the seed for each test) and an app with nothing stored.
 */
object TestSupport {
    const val SEED = "stubs/data/api-seed.json"
    private var server: ApiStubServer? = null

    fun server(seed: String = SEED): ApiStubServer =
        server?.also { it.reset(seed) } ?: ApiStubServer.start(0, seed).also {
            server = it
            System.setProperty("jlb.api.baseUrl", it.baseUrl())
        }

    /** Empties the app's stores and database and puts the stand-ins back to their defaults. */
    fun clean(context: Context) {
        runBlocking {
            context.userDataStore.edit { it.clear() }
            context.appDataStore.edit { it.clear() }
            context.payDataStore.edit { it.clear() }
        }
        // Room refuses clearAllTables on the main thread.
        thread { DbProvider.db(context).clearAllTables() }.join()
        StandInAds.reset()
        UMShareAPI.setAuthResult(UMShareAPI.RESULT_COMPLETE, null)
        ShareAction.clearShareLog()
    }
}

/** waitUntil for a state outside Compose: runs the main looper on each try, which waitUntil alone does not. */
fun ComposeTestRule.waitRunning(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
