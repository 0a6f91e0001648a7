package com.melvetix.safety.utils

import android.content.Context

/**
 * Reads the signed-in session from the app's shared preferences; both values are null until
 * stored.
 */
class PreferenceHelper(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getApiToken(): String? = prefs.getString(KEY_API_TOKEN, null)

    companion object {
        private const val PREFS_NAME = "safety_prefs"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_API_TOKEN = "api_token"
    }
}
