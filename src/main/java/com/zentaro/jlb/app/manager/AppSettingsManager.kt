package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DATA_STORE_NAME = "app_settings_prefs"

val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(
    name = DATA_STORE_NAME
)
