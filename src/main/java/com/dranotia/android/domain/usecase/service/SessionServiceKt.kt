/*
 * Builds a new Gson on each call that leaves HTML characters unescaped; the session service uses
 * it to read and write session JSON.
 */
@file:JvmName("SessionServiceKt")

package com.dranotia.android.domain.usecase.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder

fun gsonDisabledHtmlEscapingInstance(): Gson {
    return GsonBuilder().disableHtmlEscaping().create()
}
