/*
 * Fetches a GIF's bytes and puts them in an ImageView. On Android 9 and later it is decoded into
 * an animated drawable; on older versions only the first frame appears, as a still bitmap.
 */
package com.norvofen.arabits.activities.util

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import java.nio.ByteBuffer
import okhttp3.OkHttpClient

/**
 * Downloads a GIF and plays it in an ImageView. Before Android 9 only its first frame is shown.
 */
class GIFUtils(private val client: OkHttpClient) {

    fun loadGIF(url: String, gifView: ImageView, onLoaded: () -> Unit) {
        // The downloader gets the OkHttpClient and a callback that receives the bytes. Everything
        // below runs in that callback, not before execute returns.
        SaalGifDataDownloader(client) { bytes ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // ImageDecoder gives an AnimatedImageDrawable for an animated source. That
                // drawable does not play until start() is called.
                val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
                gifView.setImageDrawable(drawable)
                (drawable as? AnimatedImageDrawable)?.start()
            } else {
                // BitmapFactory decodes only the first frame of a GIF.
                gifView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            }
            // onLoaded runs after the image is set, on either branch.
            onLoaded()
        }.execute(url)
    }
}
