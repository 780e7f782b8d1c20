/*
 * A process-wide gate over android.util.Log. It stays silent until loggable is set, then writes
 * each message whose level number is no greater than that of logLevel, all under one tag.
 */
package com.dranotia.android.domain.usecase.logging

import android.os.Looper
import android.util.Log
import com.dranotia.android.external.config.LogLevel
import com.dranotia.android.utils.constant.LoggerConstant

/**
 * The SDK's log: a message is written when logging is on and its level is within logLevel.
 */
object MistLogger {
    var loggable: Boolean = false
    var logLevel: LogLevel = LogLevel.INFO

    fun verbose(message: String) = log(LogLevel.VERBOSE, LoggerConstant.LOG_VERBOSE_MESSAGE_IDENTIFIER, message)
    fun debug(message: String) = log(LogLevel.DEBUG, LoggerConstant.LOG_DEBUG_MESSAGE_IDENTIFIER, message)
    fun info(message: String) = log(LogLevel.INFO, LoggerConstant.LOG_INFO_MESSAGE_IDENTIFIER, message)
    fun warn(message: String) = log(LogLevel.WARNING, LoggerConstant.LOG_WARNING_MESSAGE_IDENTIFIER, message)
    fun error(message: String) = log(LogLevel.ERROR, LoggerConstant.LOG_ERROR_MESSAGE_IDENTIFIER, message)

    private fun log(level: LogLevel, identifier: String, message: String) {
        if (!loggable || level.level > logLevel.level) return
        // Main or background is judged by the current looper, so a background thread with its own
        // looper still counts as background.
        val thread = if (Looper.myLooper() == Looper.getMainLooper()) LoggerConstant.THREAD_NAME_MAIN else LoggerConstant.THREAD_NAME_BACKGROUND
        // The thread prefix, the thread name, the level identifier and the message are joined as
        // they are.
        val text = LoggerConstant.THREAD_CONSTANT + thread + identifier + message
        when (level) {
            LogLevel.ERROR -> Log.e(LoggerConstant.DEFAULT_TAG, text)
            LogLevel.WARNING -> Log.w(LoggerConstant.DEFAULT_TAG, text)
            LogLevel.INFO -> Log.i(LoggerConstant.DEFAULT_TAG, text)
            LogLevel.DEBUG -> Log.d(LoggerConstant.DEFAULT_TAG, text)
            LogLevel.VERBOSE -> Log.v(LoggerConstant.DEFAULT_TAG, text)
        }
    }
}
