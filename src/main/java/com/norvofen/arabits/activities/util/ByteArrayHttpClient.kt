/*
 * Runs one blocking GET through the given OkHttpClient and returns the full body on a 2xx
 * response. A non-2xx response, an I/O failure or a malformed URL all give null.
 */
package com.norvofen.arabits.activities.util

import android.util.Log
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Blocking GET that returns the whole response body, or null when the request fails.
 */
class ByteArrayHttpClient(private val client: OkHttpClient) {

    fun get(url: String): ByteArray? {
        return try {
            // execute() blocks, so this must run off the main thread. use closes the response
            // whichever branch is taken.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body()?.bytes() else null
            }
        } catch (e: IOException) {
            Log.e("ByteArrayHttpClient", "GET $url failed", e)
            null
        } catch (e: IllegalArgumentException) {
            // Request.Builder().url throws IllegalArgumentException for a URL it cannot parse.
            Log.e("ByteArrayHttpClient", "Bad URL $url", e)
            null
        }
    }
}
