/*
 * Retrofit GET that streams a file from a URL supplied on each call; the unbuffered body must be
 * closed by whoever reads it.
 */
package com.norvofen.arabits.activities.network.cache

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileDownloadService {

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlAsync(@Url fileUrl: String): Deferred<ResponseBody>
}
