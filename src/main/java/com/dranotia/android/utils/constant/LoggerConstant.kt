/*
 * Holds compile-time strings for composing log output: a default tag, thread labels, a suffix
 * placed after method names, per-level markers, and a message shown when logging is disabled or
 * the level is incorrect.
 */
package com.dranotia.android.utils.constant

object LoggerConstant {
  const val THREAD_CONSTANT = "Thread:"
  const val THREAD_NAME_BACKGROUND = "background"
  const val THREAD_NAME_MAIN = "main"
  const val DEFAULT_TAG = "MistCoreSDK"
  const val METHOD_BRACES = "():"
  const val LOG_ERROR_MESSAGE_IDENTIFIER = " ❌ ERROR: "
  const val LOG_WARNING_MESSAGE_IDENTIFIER = " \u26a0\ufe0f WARNING: "
  const val LOG_INFO_MESSAGE_IDENTIFIER = " ✅ INFO: "
  const val LOG_DEBUG_MESSAGE_IDENTIFIER = " 🚀 DEBUG: "
  const val LOG_VERBOSE_MESSAGE_IDENTIFIER = " 🔬 VERBOSE: "
  const val LOGGING_DISABLED = "Logging is disabled or level is not correct, " +
    "if you want logging please enable logging by setting " +
    "MistConfig in IndoorLocationManager.config"
}
