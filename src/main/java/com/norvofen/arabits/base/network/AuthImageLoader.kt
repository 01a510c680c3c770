/*
 * Builds one Picasso instance whose image downloads go through an OkHttp client with a disk cache,
 * a 50-second read timeout and an interceptor that adds a bearer token. The instance is built
 * while the object is constructed, by chaining the cache folder, the client and the downloader,
 * and getPicasso returns that same instance every time.
 */
package com.norvofen.arabits.base.network

import android.content.Context
import com.norvofen.arabits.base.auth.SessionController
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class AuthImageLoader(
    private val applicationContext: Context,
    private val sessionController: SessionController
) {
    private var picasso: Picasso = getNewPicassoInstance()

    private fun getNewPicassoInstance(): Picasso {
        return Picasso
            .Builder(applicationContext)
            .downloader(getDownloader())
            .build()
    }

    private fun getDownloader(): OkHttp3Downloader {
        return OkHttp3Downloader(getDiskCachedDownloaderClient())
    }

    private fun getDiskCachedDownloaderClient(): OkHttpClient {
        // The cache limit is Int.MAX_VALUE bytes, 2147483647, or about 2 GiB.
        return OkHttpClient
            .Builder()
            .cache(Cache(createDefaultCacheDir(), Int.MAX_VALUE.toLong()))
            .readTimeout(50L, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // The token is read on each request, so a token that changes after
                    // construction is still used. addHeader appends rather than replacing an
                    // Authorization header already on the request.
                    return chain.proceed(
                        chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + sessionController.getAccessToken())
                            .build()
                    )
                }
            })
            .build()
    }

    private fun createDefaultCacheDir(): File {
        val cache = File(applicationContext.applicationContext.cacheDir, "picasso-cache")
        if (!cache.exists()) {
            cache.mkdirs()
        }
        return cache
    }

    fun getPicasso(): Picasso {
        return picasso
    }

}
