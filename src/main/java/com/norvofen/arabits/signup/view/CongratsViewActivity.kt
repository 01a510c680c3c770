/*
 * Shows a congratulations screen. With a non-empty "message" extra, it shows the message followed
 * by a bold "duration" extra, hides Done, shows the "icon" extra, and closes itself after
 * "timeOut". Without a message, Done stays and opens the dashboard.
 */
package com.norvofen.arabits.signup.view

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.DashboardActivity

class CongratsViewActivity: BaseActivity(R.layout.activity_congrats) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("message")?.takeIf { it.isNotEmpty() }?.let{ message ->
            val duration = intent.getStringExtra("duration").orEmpty().takeIf { it.isNotBlank() } ?: ""
            val spannableString = SpannableStringBuilder()
                .append(message)
            // the duration part is shown in bold
            val durationStart = spannableString.length
            spannableString.append(duration)
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                durationStart,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.congratsActivityTxtMsgCongrats).text  = spannableString
            findViewById<Button>(R.id.congratsActivityBtnDone).visibility = View.GONE

            // If no "icon" extra is passed, resource 0 is used.
            findViewById<ImageView>(R.id.imageViewIcon).setImageResource(intent.getIntExtra("icon",0))

            // After the "timeOut" extra (2000 ms by default) the activity closes by itself, and the
            // Done button is not needed.
            startTimer(intent.getLongExtra("timeOut", 2000L), {}) {  finish()}
        }
        // The listener is attached in both cases, but Done can only be tapped when no message hid
        // it.
        findViewById<Button>(R.id.congratsActivityBtnDone)?.setOnClickListener{
            val intent = Intent(this, DashboardActivity::class.java)
            startActivity(intent)
            // finishAffinity closes this activity and the ones below it in the task, so Back does
            // not return to sign-up.
            finishAffinity()
        }
    }



}
