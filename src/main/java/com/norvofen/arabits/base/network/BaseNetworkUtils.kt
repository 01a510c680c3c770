/*
 * Holds a mutable bearer token that both header getters read again on each access.
 */
package com.norvofen.arabits.base.network

import okhttp3.Headers

const val requestTimeout: Long = 20

var token = ""

val headersMap: Map<String, String>
    get() = mapOf("Authorization" to "Bearer $token")

val headers
    get() = Headers.Builder().add("Authorization", "Bearer $token").build()
