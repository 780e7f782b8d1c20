package com.dranotia.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.dranotia.android.utils.constant.SDK
import java.util.UUID

/**
 * The SDK's stored values: the encrypted session per token, and the client UUID, made anew when
 * none is stored.
 */
object SharedPrefUtils {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(SDK.SHARED_PREFERENCE_KEY.value, Context.MODE_PRIVATE)
    }

    fun getSession(token: String): String = preferences.getString(token, "") ?: ""

    fun saveSession(token: String, session: String) = preferences.edit().putString(token, session).apply()

    var clientUUID: String
        get() = preferences.getString(SDK.CLIENT_UUID_KEY.value, "").orEmpty()
            .ifBlank { UUID.randomUUID().toString().also { clientUUID = it } }
        set(value) = preferences.edit().putString(SDK.CLIENT_UUID_KEY.value, value).apply()
}
