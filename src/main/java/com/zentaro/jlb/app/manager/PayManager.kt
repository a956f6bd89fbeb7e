/*
 * Stores WeChat and Alipay payment details (a nickname and a QR URL for each) and the chosen pay
 * method in one Preferences DataStore, shared through an extension on Context. A save writes only
 * the values that are not blank, so a null or blank argument keeps what was stored before. Each
 * save also sets its provider as the pay method. Reads either follow changes through Flows or take
 * one snapshot while blocking the caller.
 */
package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

private const val DATA_STORE_NAME = "pay_prefs"

// 定义 DataStore
val Context.payDataStore: DataStore<Preferences> by preferencesDataStore(name = DATA_STORE_NAME)

object PayManager {

    private val KEY_WECHAT_NICK = stringPreferencesKey("pay_wechat_nick")
    private val KEY_WECHAT_QR   = stringPreferencesKey("pay_wechat_qr")
    private val KEY_ALIPAY_NICK = stringPreferencesKey("pay_alipay_nick")
    private val KEY_ALIPAY_QR   = stringPreferencesKey("pay_alipay_qr")
    private val KEY_PAY_METHOD  = intPreferencesKey("pay_method")  // 1=微信 2=支付宝

    // ── 保存 ─────────────────────────────────────────────────
    suspend fun saveWeChat(context: Context, nick: String?, qrUrl: String?) {
        // The whole edit block commits as one update, so the new values and the new method appear
        // together.
        context.payDataStore.edit { prefs ->
            if (!nick.isNullOrBlank()) prefs[KEY_WECHAT_NICK] = nick
            if (!qrUrl.isNullOrBlank()) prefs[KEY_WECHAT_QR] = qrUrl
            // The method is set even when both arguments are blank: saveWeChat(ctx, null, "")
            // writes only 1 and keeps any earlier nick and QR.
            prefs[KEY_PAY_METHOD] = 1
        }
    }

    suspend fun saveAlipay(context: Context, nick: String?, qrUrl: String?) {
        context.payDataStore.edit { prefs ->
            if (!nick.isNullOrBlank()) prefs[KEY_ALIPAY_NICK] = nick
            if (!qrUrl.isNullOrBlank()) prefs[KEY_ALIPAY_QR] = qrUrl
            // Alipay keys are kept apart from WeChat keys, so the last save picks the method but
            // does not clear the other provider's details.
            prefs[KEY_PAY_METHOD] = 2
        }
    }

    // ── 读取（Flow）─────────────────────────────────────────
    fun wechatNickFlow(context: Context): Flow<String?> =
        context.payDataStore.data.map { it[KEY_WECHAT_NICK] }

    // Each Flow emits again on every change to the store, including changes to other keys, so
    // collectors can get the same value twice.
    fun wechatQrFlow(context: Context): Flow<String?> =
        context.payDataStore.data.map { it[KEY_WECHAT_QR] }

    fun alipayNickFlow(context: Context): Flow<String?> =
        context.payDataStore.data.map { it[KEY_ALIPAY_NICK] }

    fun alipayQrFlow(context: Context): Flow<String?> =
        context.payDataStore.data.map { it[KEY_ALIPAY_QR] }

    // ── 同步读取（阻塞当前线程）───────────────────────────────
    fun getPayMethodSync(context: Context): Int? = runBlocking {
        // Returns null until saveWeChat or saveAlipay has run at least once.
        context.payDataStore.data.first()[KEY_PAY_METHOD]
    }

    fun getWeChatNickSync(context: Context): String? = runBlocking {
        context.payDataStore.data.first()[KEY_WECHAT_NICK]
    }

    fun getWeChatQrSync(context: Context): String? = runBlocking {
        context.payDataStore.data.first()[KEY_WECHAT_QR]
    }

    fun getAlipayNickSync(context: Context): String? = runBlocking {
        context.payDataStore.data.first()[KEY_ALIPAY_NICK]
    }

    fun getAlipayQrSync(context: Context): String? = runBlocking {
        context.payDataStore.data.first()[KEY_ALIPAY_QR]
    }
}
