package com.milavio.data.features.preferences

import android.content.SharedPreferences
import com.milavio.domain.features.preferences.PreferencesRepository

class PreferencesRepositoryImpl(private val preferences: SharedPreferences) : PreferencesRepository {
    override fun getString(key: String, default: String?): String? = preferences.getString(key, default)
    override fun setString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    override fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)
    override fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    override fun getLong(key: String, default: Long): Long = preferences.getLong(key, default)
    override fun setLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    override fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)
    override fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
