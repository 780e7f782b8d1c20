/*
 * Process-wide singleton over two preference files. init must run first, because every member
 * reads a lateinit field and throws UninitializedPropertyAccessException before it is set.
 */
package com.dranotia.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.dranotia.android.utils.constant.SDK
import java.util.UUID

/**
 * The SDK's stored values: the encrypted session per token, and the client UUID, made anew when
 * none is stored. The UUID is the device's one that the app sets per organisation and persona and
 * the Java engine reads ("mist"/"mist_uuid").
 */
object SharedPrefUtils {
    private lateinit var preferences: SharedPreferences
    private lateinit var uuidPreferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(SDK.SHARED_PREFERENCE_KEY.value, Context.MODE_PRIVATE)
        uuidPreferences = context.getSharedPreferences("mist", Context.MODE_PRIVATE)
    }

    /**
     * An unknown token gives an empty string, never null.
     */
    fun getSession(token: String): String = preferences.getString(token, "") ?: ""

    /**
     * apply writes to disk in the background, while reads in this process see the new value at
     * once.
     */
    fun saveSession(token: String, session: String) = preferences.edit().putString(token, session).apply()

    /**
     * Reading creates and stores a random UUID when the stored value is missing or blank, so every
     * later read returns that same value.
     */
    var clientUUID: String
        get() = uuidPreferences.getString("mist_uuid", "").orEmpty()
            .ifBlank { UUID.randomUUID().toString().also { clientUUID = it } }
        set(value) = uuidPreferences.edit().putString("mist_uuid", value).apply()
}
