package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.zentaro.jlb.app.bean.UserResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

object UserManager {

    private val KEY_TOKEN = PreferencesKeys.stringKey("token_user")
    private val KEY_USER_INFO_JSON = PreferencesKeys.stringKey("user_info_json")

    private val gson: Gson by lazy { Gson() }

    /**
     * A null or blank token removes the key, so a stored token is never blank.
     */
    suspend fun setToken(context: Context, token: String?) {
        context.getUserDataStore().edit { prefs ->
            if (token.isNullOrBlank()) prefs.remove(KEY_TOKEN)
            else prefs[KEY_TOKEN] = token
        }
    }

    fun tokenFlow(context: Context): Flow<String?> =
        context.getUserDataStore().data.map { it[KEY_TOKEN] }

    /**
     * runBlocking blocks the calling thread until DataStore delivers its first snapshot.
     */
    fun getTokenSync(context: Context): String? = runBlocking {
        context.getUserDataStore().data.first()[KEY_TOKEN]
    }

    suspend fun setUserInfo(context: Context, info: UserResult?) {
        context.getUserDataStore().edit { prefs ->
            if (info ==null) prefs.remove(KEY_USER_INFO_JSON)
            else prefs[KEY_USER_INFO_JSON] = gson.toJson(info)
        }
    }

    /**
     * JSON that fails to parse is emitted as null rather than ending the flow with an error.
     */
    fun userInfoFlow(context: Context): Flow<UserResult?> =
        context.getUserDataStore().data.map { prefs ->
            prefs[KEY_USER_INFO_JSON]?.let { json ->
                runCatching { gson.fromJson(json, UserResult::class.java) }.getOrNull()
            }
        }

    /**
     * Blocks like getTokenSync; a blank or unparsable value returns null.
     */
    fun getUserInfoSync(context: Context): UserResult? = runBlocking {
        val json = context.getUserDataStore().data.first()[KEY_USER_INFO_JSON]
        if (json.isNullOrBlank()) null
        else runCatching { gson.fromJson(json, UserResult::class.java) }.getOrNull()
    }

    fun getUserIdSync(context: Context): Int? = getUserInfoSync(context)?.uid

    /**
     * Both keys are removed in one edit, so readers never see a token without user info or the
     * reverse.
     */
    suspend fun logout(context: Context) {
        context.getUserDataStore().edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER_INFO_JSON)
        }
    }
}
