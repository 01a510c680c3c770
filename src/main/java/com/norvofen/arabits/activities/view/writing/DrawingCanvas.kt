/*
 * Collects finger strokes into one Path and draws them as a thick black line on the view.
 * saveDrawing renders the same path onto a white bitmap and writes it as a PNG in the cache folder
 * for the handwriting upload. reset clears every stroke. The listener set with setOnTouchStarted
 * is called on each new stroke, not only the first.
 */
package com.norvofen.arabits.activities.view.writing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.File

/**
 * The surface the learner writes on with a finger. The strokes are saved as a PNG (black ink on
 * white) for the handwriting check.
 */
class DrawingCanvas @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Every stroke goes into this one Path. Each ACTION_DOWN starts a new contour with moveTo, and
     * reset clears them all.
     */
    private val path = Path()
    private var onTouchStarted: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // Ten dp turned into pixels, so the line is the same physical thickness on any screen.
        strokeWidth = 10 * resources.displayMetrics.density
        color = Color.BLACK
    }

    fun setOnTouchStarted(listener: () -> Unit) {
        onTouchStarted = listener
    }

    fun reset() {
        path.reset()
        invalidate()
    }

    /**
     * Writes the strokes to a PNG in the cache folder and hands the file on.
     */
    fun saveDrawing(onSaved: (File) -> Unit) {
        // Bitmap.createBitmap throws for a width or height of 0, which a view has before layout.
        // The minimum of 1 px avoids that.
        val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // The view itself draws on whatever is behind it. The saved image gets its own white
            // background so the ink has something to contrast with.
            drawColor(Color.WHITE)
            drawPath(path, paint)
        }
        // Every save writes the same file name, so each drawing overwrites the one before.
        val file = File(context.cacheDir, "drawing.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The bitmap is not needed once written, so its memory is released before the callback
        // runs.
        bitmap.recycle()
        onSaved(file)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only DOWN and MOVE add to the path and return true. The first true is what keeps the
        // MOVE events coming. Every other action, ACTION_UP included, goes to the View default and
        // does not redraw.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                path.moveTo(event.x, event.y)
                onTouchStarted?.invoke()
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            else -> return super.onTouchEvent(event)
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws the live strokes on screen with the same paint used for the saved PNG.
        canvas.drawPath(path, paint)
    }
}
