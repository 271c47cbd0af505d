package com.study.kaoyanbuddy.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 应用偏好所在的 DataStore，每个进程一个实例。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")
