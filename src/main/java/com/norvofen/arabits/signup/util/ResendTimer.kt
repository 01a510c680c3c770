/*
 * Runs a countdown that reports the time left each second as "m:ss" and calls a finish callback
 * when it ends. Each start makes the next wait longer: two minutes, then five, then seven, then
 * ten for every later start.
 */
package com.norvofen.arabits.signup.util

import android.os.CountDownTimer

class ResendTimer(
    private val onTimeLeft: (String) -> Unit,
    private val onFinished: () -> Unit
) {

    private val ONE_SECOND = 1000L
    private val TWO_MINUTES = 120000L
    private val FIVE_MINUTES = 300000L
    private val SEVEN_MINUTES = 420000L
    private val TEN_MINUTES = 600000L

    /**
     * Starts at one second only as a seed: the first startTimer moves it to two minutes before
     * counting.
     */
    var countdownTime = ONE_SECOND

    fun startTimer() {
        countdownTime = getNewCountdownTime()
        object : CountDownTimer(countdownTime, ONE_SECOND) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = millisUntilFinished / ONE_SECOND / 60
                // Example: 125000 ms left gives minutes 2 and seconds 5, which is reported as
                // "2:05".
                val seconds = millisUntilFinished / ONE_SECOND % 60
                val secondsString = if (seconds < 10) "0$seconds" else seconds.toString()
                onTimeLeft("$minutes:$secondsString")
            }

            override fun onFinish() {
                onFinished()
            }
        }.start()
    }

    /**
     * The next length depends on the last one, and the else branch keeps any run after seven
     * minutes at ten.
     */
    private fun getNewCountdownTime(): Long = when (countdownTime) {
        ONE_SECOND -> TWO_MINUTES
        TWO_MINUTES -> FIVE_MINUTES
        FIVE_MINUTES -> SEVEN_MINUTES
        else -> TEN_MINUTES
    }
}
