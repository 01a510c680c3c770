// Stand-in for Stetho's OkHttp interceptor, which no registry here serves: it passes each call on.
package com.facebook.stetho.okhttp3

import okhttp3.Interceptor
import okhttp3.Response

class StethoInterceptor : Interceptor {
    /**
     * Unlike Stetho's interceptor, which reports each call to Chrome DevTools, this one only
     * passes it on.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
