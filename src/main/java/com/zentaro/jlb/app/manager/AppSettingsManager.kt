/*
 * Stores app settings in a Preferences DataStore: four integer settings and a privacy-consent
 * flag. The integer getters return an in-memory copy when it is nonzero. Otherwise they block the
 * calling thread to read the store, falling back to AppSetting defaults for missing keys. The
 * setters are suspend functions that update the copy and then the store. Only the setters fill the
 * in-memory copy, so what the getters load is never cached.
 */
package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zentaro.jlb.app.common.AppSetting
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

private const val DATA_STORE_NAME = "app_settings_prefs"

/**
 * The delegate keeps one DataStore per process for this name, whichever Context it is reached
 * through.
 */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(
    name = DATA_STORE_NAME
)

object AppSettingsManager {
    // These key names are what is stored on disk, so renaming one loses the value saved under the
    // old name.
    private val KEY_APP_AGREE_PRIVACY: Preferences.Key<Boolean> = booleanPreferencesKey("app_agree_privacy")
    private val KEY_APP_SETTINGS_STEP: Preferences.Key<Int> = intPreferencesKey("app_settings_step")
    private val KEY_APP_SETTINGS_RESET_TIME: Preferences.Key<Int> = intPreferencesKey("app_settings_reset_time")
    private val KEY_APP_SETTINGS_INITIAL_TIME: Preferences.Key<Int> = intPreferencesKey("app_settings_initial_time")
    private val KEY_APP_SETTINGS_UNLOCK_NUM: Preferences.Key<Int> = intPreferencesKey("app_settings_unlock_num")

    val privacyUrl: String = "https://docs.example/wiki/privacy?from=from_copylink"
    val termsUrl: String = "https://docs.example/wiki/terms?from=from_copylink"

    /**
     * A value of 0 means "not cached", so the getters below fall through to the store only while
     * their field is 0.
     */
    private var step = 0
    private var unLockNum = 0
    private var resetTime = 0
    private var initialTime = 0

    // ========== 步数相关 ==========

    fun getStep(context: Context): Int {
        // A stored value of 0 looks uncached and is re-read on every call. After setStep(ctx, 5),
        // this returns 5 without touching the store.
        if (step != 0) {
            return step
        }
        // runBlocking blocks the calling thread until the store emits its first snapshot.
        return runBlocking {
            // A value read here is not cached, and a missing key yields AppSetting.step.
            context.appDataStore.data.first()[KEY_APP_SETTINGS_STEP] ?: AppSetting.step
        }
    }

    suspend fun setStep(context: Context, step: Int) {
        // The cache is set before the write, so getters see the new value even while edit is
        // pending or if it throws.
        this.step = step
        context.appDataStore.edit { preferences ->
            preferences[KEY_APP_SETTINGS_STEP] = step
        }
    }

    // ========== 重置时间 ==========

    fun getResetTime(context: Context): Int {
        // Follows the same cache rule as getStep: only setResetTime fills the copy.
        if (resetTime != 0) {
            return resetTime
        }
        return runBlocking {
            context.appDataStore.data.first()[KEY_APP_SETTINGS_RESET_TIME] ?: AppSetting.resetTime
        }
    }

    suspend fun setResetTime(context: Context, resetTime: Int) {
        this.resetTime = resetTime
        context.appDataStore.edit { preferences ->
            preferences[KEY_APP_SETTINGS_RESET_TIME] = resetTime
        }
    }

    // ========== 解锁数量 ==========

    fun getUnLockNum(context: Context): Int {
        // A cached 0 cannot be told apart from an empty cache, so setUnLockNum(ctx, 0) makes later
        // calls read the store again.
        if (unLockNum != 0) {
            return unLockNum
        }
        return runBlocking {
            context.appDataStore.data.first()[KEY_APP_SETTINGS_UNLOCK_NUM] ?: AppSetting.unLockNum
        }
    }

    suspend fun setUnLockNum(context: Context, unLockNum: Int) {
        this.unLockNum = unLockNum
        context.appDataStore.edit { preferences ->
            preferences[KEY_APP_SETTINGS_UNLOCK_NUM] = unLockNum
        }
    }

    // ========== 初始化时间 ==========

    fun getInitialTime(context: Context): Int {
        if (initialTime != 0) {
            return initialTime
        }
        return runBlocking {
            context.appDataStore.data.first()[KEY_APP_SETTINGS_INITIAL_TIME] ?: AppSetting.initialTime
        }
    }

    suspend fun setInitialTime(context: Context, initialTime: Int) {
        this.initialTime = initialTime
        context.appDataStore.edit { preferences ->
            preferences[KEY_APP_SETTINGS_INITIAL_TIME] = initialTime
        }
    }

    // ========== 同意隐私声明 ==========

    fun getAppAgreePrivacy(context: Context): Boolean {
        // Not cached: every call blocks on a fresh read of the store.
        return runBlocking {
            // Defaults to false when no answer has ever been saved.
            context.appDataStore.data.first()[KEY_APP_AGREE_PRIVACY] ?: false
        }
    }

    suspend fun setAppAgreePrivacy(context: Context, isAgree: Boolean) {
        // Unlike the integer setters, there is no in-memory copy to update here.
        context.appDataStore.edit { preferences ->
            preferences[KEY_APP_AGREE_PRIVACY] = isAgree
        }
    }

}
