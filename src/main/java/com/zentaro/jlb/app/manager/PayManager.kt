package com.zentaro.jlb.app.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DATA_STORE_NAME = "pay_prefs"

// 定义 DataStore
val Context.payDataStore: DataStore<Preferences> by preferencesDataStore(name = DATA_STORE_NAME)
