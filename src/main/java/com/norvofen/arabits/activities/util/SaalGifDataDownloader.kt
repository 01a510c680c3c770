/*
 * Downloads a URL's bytes on an AsyncTask background thread and hands non-null results to onResult
 * on the main thread.
 */
package com.norvofen.arabits.activities.util

import android.os.AsyncTask
import android.util.Log
import okhttp3.OkHttpClient

class SaalGifDataDownloader(
    private val client: OkHttpClient,
    private val onResult: (result: ByteArray) -> Unit
) :
    AsyncTask<String, Void, ByteArray>() {

    companion object {
        private const val TAG = "GifDataDownloader"
    }

    override fun doInBackground(vararg params: String): ByteArray? {
        if (params.isEmpty()) return null
        val url = params[0]
        try {
            // Only the first URL is used; an OutOfMemoryError is logged and yields null, while
            // other errors from get are not caught here.
            return ByteArrayHttpClient(client).get(url)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "GifDecode OOM: $url", e)
        }
        return null
    }

    override fun onPostExecute(result: ByteArray?) {
        result?.let {
            onResult(result)
        }
    }
}
