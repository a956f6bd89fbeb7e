/*
 * Keeps the login token and the user profile in one Preferences DataStore, with the profile stored
 * as a Gson JSON string. Writes are suspend edits. Reads come either as Flows that emit on each
 * change or as blocking reads of the current snapshot. Both keys share a store, so logout clears
 * them together in one edit.
 */
package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.zentaro.jlb.app.bean.UserResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

private const val DATA_STORE_NAME = "user_prefs"

val Context.userDataStore: DataStore<Preferences> by preferencesDataStore(name = DATA_STORE_NAME)

object UserManager {

    private val KEY_TOKEN = stringPreferencesKey("token_user")
    private val KEY_USER_INFO_JSON = stringPreferencesKey("user_info_json")

    private val gson: Gson by lazy { Gson() }

    // A null or blank token removes the key instead of storing an empty string, so readers get
    // null.
    suspend fun setToken(context: Context, token: String?) {
        context.userDataStore.edit { prefs ->
            if (token.isNullOrBlank()) prefs.remove(KEY_TOKEN)
            else prefs[KEY_TOKEN] = token
        }
    }

    fun tokenFlow(context: Context): Flow<String?> =
        context.userDataStore.data.map { it[KEY_TOKEN] }

    // Blocks the calling thread until the store yields its current snapshot.
    fun getTokenSync(context: Context): String? = runBlocking {
        context.userDataStore.data.first()[KEY_TOKEN]
    }

    suspend fun setUserInfo(context: Context, info: UserResult?) {
        context.userDataStore.edit { prefs ->
            if (info ==null) prefs.remove(KEY_USER_INFO_JSON)
            else prefs[KEY_USER_INFO_JSON] = gson.toJson(info)
        }
    }

    // JSON that fails to parse maps to null instead of ending the flow with an exception.
    fun userInfoFlow(context: Context): Flow<UserResult?> =
        context.userDataStore.data.map { prefs ->
            prefs[KEY_USER_INFO_JSON]?.let { json ->
                runCatching { gson.fromJson(json, UserResult::class.java) }.getOrNull()
            }
        }

    fun getUserInfoSync(context: Context): UserResult? = runBlocking {
        val json = context.userDataStore.data.first()[KEY_USER_INFO_JSON]
        // A missing or blank string returns null without calling Gson.
        if (json.isNullOrBlank()) null
        else runCatching { gson.fromJson(json, UserResult::class.java) }.getOrNull()
    }

    // Null when no profile is stored or it cannot be parsed.
    fun getUserIdSync(context: Context): Int? = getUserInfoSync(context)?.uid

    suspend fun logout(context: Context) {
        context.userDataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER_INFO_JSON)
        }
    }
}
