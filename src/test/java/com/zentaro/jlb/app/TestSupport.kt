package com.zentaro.jlb.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.datastore.preferences.core.edit
import com.bytedance.sdk.openadsdk.stub.StandInAds
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.zentaro.jlb.app.db.DbProvider
import com.zentaro.jlb.app.manager.appDataStore
import com.zentaro.jlb.app.manager.payDataStore
import com.zentaro.jlb.app.manager.userDataStore
import com.zentaro.jlb.stub.server.ApiStubServer
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * What the tests share: the API stand-in on loopback (one per test JVM, the app pointed at it, its
 * state reset to the seed for each test) and an app with nothing stored.
 */
object TestSupport {
    const val SEED = "stubs/data/api-seed.json"
    private var server: ApiStubServer? = null
    private var seed = SEED

    fun server(seed: String = SEED): ApiStubServer =
        server?.also { this.seed = seed; it.reset(seed) } ?: ApiStubServer.start(0, seed).also {
            this.seed = seed
            server = it
            System.setProperty("jlb.api.baseUrl", it.baseUrl())
        }

    /**
     * Scrolls the list to its end while the server is off its port, as with no network, until the app logs the
     * failed load of the next page; then puts the server back, seeded as before.
     */
    fun failNextPage(compose: ComposeTestRule) {
        val errors = { ShadowLog.getLogs().count { it.msg.startsWith("load error") } }
        val before = errors()
        val port = URI(server!!.baseUrl()).port
        server!!.stop()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(20)
        compose.waitRunning { errors() > before }
        server = ApiStubServer.start(port, seed)
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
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
