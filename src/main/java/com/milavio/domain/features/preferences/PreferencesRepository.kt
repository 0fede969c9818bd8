package com.milavio.domain.features.preferences

/**
 * Typed key-value settings; a missing key reads as the given default.
 */
interface PreferencesRepository {
    fun getString(key: String, default: String? = null): String?
    fun setString(key: String, value: String?)
    fun getInt(key: String, default: Int = 0): Int
    fun setInt(key: String, value: Int)
    fun getLong(key: String, default: Long = 0L): Long
    fun setLong(key: String, value: Long)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun setBoolean(key: String, value: Boolean)
}
