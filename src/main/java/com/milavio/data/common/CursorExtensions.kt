package com.milavio.data.common

import android.database.Cursor

/** Reads a column by name; throws if the cursor has no such column. */
fun Cursor.getIntValue(columnName: String): Int = getInt(getColumnIndexOrThrow(columnName))

/** Reads a column by name; null when the value is NULL. */
fun Cursor.getStringValue(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))
