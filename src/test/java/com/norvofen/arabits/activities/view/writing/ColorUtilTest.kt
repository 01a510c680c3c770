/*
 * Checks that invertColors maps each RGB channel to 255 minus its value and keeps alpha at full
 * opacity. For example, 0x11,0x22,0x33 becomes 0xEE,0xDD,0xCC and white becomes black. Native
 * graphics mode gives real Bitmap pixel storage. A plain Application keeps the app's own startup
 * out of the test.
 */
package com.norvofen.arabits.activities.view.writing

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorUtilTest {
    @Test
    fun invertedOpaquePixelsStayOpaque() {
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.WHITE)
        bitmap.setPixel(1, 0, Color.rgb(0x11, 0x22, 0x33))
        // invertColors is a suspend function, so runBlocking waits for the bitmap it returns.
        val inverted = runBlocking { invertColors(bitmap) }
        assertEquals(listOf(Color.BLACK, Color.rgb(0xEE, 0xDD, 0xCC)), listOf(inverted.getPixel(0, 0), inverted.getPixel(1, 0)))
    }
}
