/*
 * Lazily builds one shared SQLiteAssetHelper for the database shipped in the app's assets as
 * "contacts.db" at version 1. getInstance is synchronized, so concurrent first calls create only
 * one instance.
 */
package com.milavio.model.helpers.fts

import android.content.Context
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

class DBHelper private constructor(private val context: Context) :
        SQLiteAssetHelper(context, "contacts.db", null, 1) {

    companion object {
        private var instance: DBHelper? = null
        @Synchronized
        fun getInstance(context: Context): DBHelper? {
            if (instance == null) {
                instance = DBHelper(context)
            }
            return instance
        }

    }
}
