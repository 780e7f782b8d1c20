package com.dranotia.android.data.model.response

/**
 * Wraps a call result as success with optional data, an error message, or nothing.
 */
sealed class BaseResponse<out T> {

    data class Success<out T>(val data: T? = null) : BaseResponse<T>()

    data class Error(val errorMessage: String?) : BaseResponse<Nothing>()

    object Empty : BaseResponse<Nothing>()
}
