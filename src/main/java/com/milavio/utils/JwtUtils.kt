/*
 * Decodes a token as Base64-encoded JSON and reads its "token" field.
 */
package com.milavio.utils

import android.util.Base64
import android.util.Log

import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class JwtUtils {
    companion object {

        private val TAG = "JwtUtils"

        /**
         * The whole token string is Base64-decoded with DEFAULT flags and parsed as a JSON object.
         * Empty decoded output gives null, and so does any exception from decoding or parsing,
         * which is logged first.
         */
        fun parseJwt(token: String?): JSONObject? {
            try {
                val bytes: ByteArray = Base64.decode(token?.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                if (bytes.isNotEmpty()) {
                    val jsonString = String(bytes, Charset.forName("UTF-8"))
                    return JSONObject(jsonString)
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJwt", e)
            }
            return null
        }

        /**
         * True when the parsed object's "token" value is non-empty as a string, and false when
         * parsing gives null. A missing "token" key makes JSONObject.get throw JSONException to
         * the caller. The result is never null despite the nullable type.
         */
        @Throws(JSONException::class)
        fun isSocialUser(token: String?): Boolean? {
            return parseJwt(token)?.let {
                val social = it.get("token").toString()
                social.isNotEmpty()
            } ?: false
        }
    }
}
