/*
 * Sets a bearer Authorization header from the session's current access token on each request,
 * replacing any Authorization value the request already had.
 */
package com.norvofen.arabits.base.network

import com.norvofen.arabits.base.auth.SessionController
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor constructor(private val controller: SessionController) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request()
                .newBuilder()
                .header("Authorization", "Bearer " + controller.getAccessToken())
                .build()
        )
    }
}
