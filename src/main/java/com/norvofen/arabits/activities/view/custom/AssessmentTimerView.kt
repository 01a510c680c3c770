/*
 * Pairs a text countdown with a CircularTimer ring and turns both red once a fifth or less of the
 * time remains. Callers chain setDuration and setOnFinish before start. start reads the lateinit
 * onFinished, so calling it before setOnFinish throws. Each tick from startTimer rewrites the
 * label and checks the color threshold.
 */
package com.norvofen.arabits.activities.view.custom

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.startTimer
import java.util.concurrent.TimeUnit

class AssessmentTimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    /**
     * Fraction of the total duration below which the timer counts as urgent.
     */
    private val percentageVal: Double = 0.2
    private lateinit var onFinished: () -> Unit

    private var durationInMillis: Long = 0
    private var urgentColorChangeMillis = 0L
    private var timer: CountDownTimer? = null

    private val blueColor = ContextCompat.getColor(context, R.color.timerOverlayBlue)
    private val redColor = ContextCompat.getColor(context, R.color.timerOverlayRed)

    private val textView: TextView
    private val timerView: CircularTimer

    init {
        val view = LinearLayout.inflate(context, R.layout.custom_assessment_timer, this)
        textView = view.findViewById(R.id.customAssessmentTimerTextView)
        timerView = view.findViewById(R.id.customAssessmentTimerCircularTimer)
        timerView.updateProgressColor(blueColor)
    }

    /**
     * Example: 10 minutes gives 600000 ms, so the red threshold is 120000 ms, the last two
     * minutes. The ring receives the same minutes, so it runs for the same length.
     */
    fun setDuration(min: Int): AssessmentTimerView {
        durationInMillis = TimeUnit.MINUTES.toMillis(min.toLong())
        urgentColorChangeMillis = getTwentyPerOfDurationInMillSec().toLong()
        timerView.setDuration(min)
        return this
    }

    private fun getTwentyPerOfDurationInMillSec(): Double = durationInMillis * percentageVal

    fun setOnFinish(onFinished: () -> Unit): AssessmentTimerView {
        this.onFinished = onFinished
        return this
    }

    fun start() {
        timerView.start()
        timer = startTimer(
            durationInMillis = durationInMillis,
            onUpdate = { timeRemaining ->
                textView.text = formatTimeRemaining(timeRemaining)
                checkForColor(timeRemaining)
            },
            onFinished = onFinished
        )
    }

    /**
     * The color only ever goes from blue to red; once past the threshold, every tick sets red
     * again and nothing sets it back.
     */
    private fun checkForColor(timeRemaining: Long) {
        if (timeRemaining <= urgentColorChangeMillis) {
            timerView.updateProgressColor(redColor)
            textView.setTextColor(redColor)
        }
    }

    /**
     * Whole units round down: 59999 ms shows "59 s", and 90000 ms shows "1 min".
     */
    private fun formatTimeRemaining(timeRemaining: Long): String {
        return if (timeRemaining < 60000) {
            "${timeRemaining.div(1000)} s"
        } else {
            "${timeRemaining.div(60000)} min"
        }
    }

    /**
     * Cancels only the countdown returned by startTimer; the ring's animator is held by timerView.
     */
    fun cancelCallback(){
        timer?.cancel()
    }
}
