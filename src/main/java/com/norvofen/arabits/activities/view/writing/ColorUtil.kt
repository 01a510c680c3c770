package com.norvofen.arabits.activities.view.writing

import android.graphics.Bitmap
import android.util.Log

//returns a copy of the bitmap with inverted colours, or the bitmap itself on failure
 suspend fun invertColors(bitmap: Bitmap): Bitmap
{
    //pixels is an array of pixel values (raw), where each value is an
    //integer that must be bitshifted to find the RGBA value
    var pixels: IntArray? = null
    try
    {
        // This holds one Int per pixel. For example, a 100x50 bitmap gives 5000 entries.
        pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0,
                bitmap.width, bitmap.height)

        //flip the colour bits of each pixel (0xFFFFFF - rgb) to invert it, keeping its alpha
        var pixel = 0
        for (i in pixels.indices)
        {
            pixel = pixels[i]
            pixel = pixel xor 0xFFFFFF
            pixels[i] = pixel
        }

        //new bitmap needs to be mutable
        val invertedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        invertedBitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return invertedBitmap
    }
    catch (e:IllegalArgumentException) {
        Log.d("BitmapColorInverter", "Exception thrown")
        e.printStackTrace()
    }
    return bitmap

}
