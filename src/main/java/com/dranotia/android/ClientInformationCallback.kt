package com.dranotia.android

/**
 * onError has an empty default body, so implementers need only override onSuccess.
 */
interface ClientInformationCallback {
    /**
     * This method will call when user enroll with the help of token and provide org related detail.
     *
     * */
    fun onSuccess(clientName: String?)

    /**
     * This method will call when enrollment fail or user provide invalid/wrong Token.
     */
    fun onError(error: ErrorType, message: String) {}
}
