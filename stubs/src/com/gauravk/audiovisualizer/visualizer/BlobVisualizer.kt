// Stand-in for the audiovisualizer library's BlobVisualizer, which no registry here serves: a View
// that draws a plain circle while it follows an audio session.
package com.gauravk.audiovisualizer.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class BlobVisualizer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8058B368") }
    private var session = -1

    fun setAudioSessionId(id: Int) {
        session = id
        invalidate()
    }

    fun hide() {
        visibility = GONE
    }

    fun release() {
        session = -1
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (session != -1) canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
