/*
 * Drives the invite flow on the 我的 tab through the Compose test rule and reads back what was
 * shared. Each test first stores consent and a logged-in user, then launches MainActivity,
 * dismisses the 取消 dialog and opens 我的, in that order. It then opens 推广邀请. Shares are read from
 * ShareAction's share log. The poster PNG is decoded with ZXing's QR reader and compared with
 * link(uid). logIn can be called again while the app is running, which switches the user under the
 * open profile. Native graphics mode gives bitmaps real pixels, so the QR code can be decoded.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb
import com.zentaro.jlb.app.bean.UserResult
import com.zentaro.jlb.app.manager.AppSettingsManager
import com.zentaro.jlb.app.manager.UserManager
import com.zentaro.jlb.app.ui.MainActivity
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteTest {
    companion object {
        /**
         * Runs once per class; setUp calls TestSupport.server() again before every test.
         */
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    /**
     * The rule launches no activity itself: openProfile launches MainActivity, and the rule then
     * finds whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Room refuses the main thread, which is the test's thread here.
    @Before fun setUp() { TestSupport.server(); thread { TestSupport.clean(ctx) }.join() }

    /**
     * Polls instead of asserting, so it returns false rather than throwing while the text is
     * absent; this lets it serve as a waitUntil condition.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The expected invite URL, ending in spread_id=<uid>. It is compared with both the shared
     * UMWeb url and the decoded poster QR.
     */
    private fun link(uid: Int) = "https://share.example/auth?spread_id=$uid"
    private fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)

    /**
     * runBlocking makes sure the token and user are stored before the caller launches or checks
     * the screen; the uid goes into the user's uid field and the nickname.
     */
    private fun logIn(uid: Int) = runBlocking {
        UserManager.setToken(ctx, "seed-token-$uid")
        UserManager.setUserInfo(ctx, UserResult(null, "0", "0", false, 1, "用户$uid", "0", null, "0", 0, "0", "0", "0", uid, null, null))
    }

    /** Consent and user stored, the app started, the update dialog dismissed, the 我的 tab opened. */
    private fun openProfile(uid: Int) {
        runBlocking { AppSettingsManager.setAppAgreePrivacy(ctx, true) }
        logIn(uid)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { has("取消") }
        compose.onNodeWithText("取消").performClick()
        // Index 0 is used because more than one node carries 我的, and onNodeWithText would fail on
        // several matches.
        compose.onAllNodesWithText("我的")[0].performClick()
        compose.waitUntil(10_000) { has("推广邀请") }
    }

    /** Clicks the placed one: the sheet also composes both pages unplaced, to measure them. */
    private fun click(text: String, r: Role = Role.Button) {
        // placed returns -1 until some matching node is placed, so this waits for the visible copy
        // rather than just for the measuring copy.
        compose.waitUntil(10_000) { placed(text, r) >= 0 }
        compose.onAllNodes(hasText(text) and role(r))[placed(text, r)].performClick()
    }
    /**
     * Example: if the unplaced measuring copy is at index 0 and the shown button at index 1, this
     * returns 1; it returns -1 when none is placed.
     */
    private fun placed(text: String, r: Role) =
        compose.onAllNodes(hasText(text) and role(r)).fetchSemanticsNodes().indexOfFirst { it.layoutInfo.isPlaced }

    /** 推广邀请, then the poster page's 分享海报: the poster as shared. */
    private fun sharePoster(): ShareAction.Shared {
        compose.onNodeWithText("推广邀请").performClick()
        compose.waitUntil(10_000) { has("分享链接") }
        // Selects the poster page's tab first; the button with the same text is only matched after
        // that, by the default Button role.
        click("分享海报", Role.Tab)
        // Clearing the log makes single() below prove that exactly one share came from the button.
        ShareAction.clearShareLog()
        click("分享海报")
        return ShareAction.getShareLog().single()
    }

    private fun qrText(png: ByteArray): String {
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        // getPixels fills the array row by row with a stride of width, which is the layout
        // RGBLuminanceSource expects.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // TRY_HARDER makes the reader search more thoroughly; decode throws if no QR code is
        // found, which fails the test.
        return QRCodeReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    @Test fun inviteSheetSharesTheLinkAndThePoster() {
        openProfile(1)
        compose.onNodeWithText("推广邀请").performClick()
        click("立即分享")
        // single() assumes the share log starts empty in this test, so the link share is its only
        // entry.
        val web = ShareAction.getShareLog().single()
        assertEquals(SHARE_MEDIA.WEIXIN, web.platform)
        assertEquals(link(1), (web.media as UMWeb).url)
        click("分享海报", Role.Tab)
        click("分享海报")
        // last() is used because the log now holds the link share followed by the poster share.
        val poster = ShareAction.getShareLog().last()
        assertEquals(SHARE_MEDIA.WEIXIN, poster.platform)
        assertEquals(link(1), qrText(poster.imageBytes))
        click("保存到相册")
        // Lets the save finish so that the toast and the MediaStore insert exist before they are
        // checked.
        compose.waitForIdle()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // Exactly one insert is expected, into external images with a PNG MIME type.
        val saved = shadowOf(ctx.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test fun posterQrIsTheUsersLinkCachedPerUser() {
        openProfile(1)
        assertEquals(link(1), qrText(sharePoster().imageBytes))
        // The cached QR file's name carries uid 1.
        assertTrue(File(ctx.cacheDir, "posters/poster_qr_v2_1_100.png").exists())
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        // The back press on the latest dialog closes the sheet; this waits until its text is gone
        // before switching the user.
        compose.waitUntil(10_000) { !has("分享链接") }
        logIn(9)
        // The profile shows the new ID, which proves the running app picked up the user stored by
        // logIn(9).
        compose.waitUntil(10_000) { has("ID：9") }
        // The QR now encodes uid 9, so the cached poster of uid 1 was not reused.
        assertEquals(link(9), qrText(sharePoster().imageBytes))
    }
}
