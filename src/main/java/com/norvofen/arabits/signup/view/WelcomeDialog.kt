/*
 * Shows a welcome dialog whose continue button reports true to the caller's listener and then
 * closes. Its terms text comes from a string resource and becomes a SpannableString. The text gets
 * two tappable ranges: one opens the terms and conditions and the other the privacy policy, both
 * through CustomWebviewHelper. Black and blue colour spans are placed by fixed character offsets.
 */
package com.norvofen.arabits.signup.view

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BaseDialog
import com.norvofen.arabits.dashboard.utils.CustomWebviewHelper

class WelcomeDialog(val context: Context, val listener: (Boolean) -> Unit) :
    BaseDialog(context, R.layout.welcome_to_arabite) {

    /**
     * This class calls the listener only here, always with true, and dismisses right after.
     */
    override fun setListeners() {
        alert?.let {
            (it.findViewById<View>(R.id.welcomeDialogContinueBTN) as Button).setOnClickListener {
                listener(true)
                dismiss()
            }
        }
        spannerText()
    }


    private fun spannerText() {

        val termsText = SpannableString(context.getString(R.string.label_Privacy_terms))
        // Both link spans turn off the underline after the default styling, so the links stand out
        // only through their blue colour spans.
        val linkToTermsAndConditions = object : ClickableSpan() {
            override fun onClick(textView: View) {
                CustomWebviewHelper.loadTermsAndConditions(context = context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)

                ds.isUnderlineText = false
            }
        }
        val linkToPrivacy = object : ClickableSpan() {
            override fun onClick(textView: View) {
                CustomWebviewHelper.loadPrivacyPolicy(context = context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }


        // Offsets are fixed and end-exclusive, so the privacy link covers characters 62 to 76 and
        // the terms link 42 to 57. Rewording or translating the string moves the words but not the
        // links, and a string shorter than 77 characters makes setSpan throw.
        termsText.setSpan(linkToPrivacy, 62, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        termsText.setSpan(
            linkToTermsAndConditions, 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Context.getColor exists from API 23. Older devices read the same colours through
        // Resources.getColor, with ranges matching this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            termsText.setSpan(
                ForegroundColorSpan(context.getColor(R.color.colorBlack)), 0, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            termsText.setSpan(
                ForegroundColorSpan(context.getColor(R.color.colorBlue)), 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            termsText.setSpan(
                ForegroundColorSpan(context.getColor(R.color.colorBlack)), 58, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            termsText.setSpan(
                ForegroundColorSpan(context.getColor(R.color.colorBlue)), 62, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            termsText.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.colorBlack)),
                0,
                41,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            termsText.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.colorBlue)), 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            termsText.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.colorBlack)), 58, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            termsText.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.colorBlue)), 62, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        alert?.let {
            it.findViewById<TextView>(R.id.welcomeDialogTermsTv)?.text = termsText
            // LinkMovementMethod is what lets the clickable spans receive taps; without it the
            // text would only show the colours.
            it.findViewById<TextView>(R.id.welcomeDialogTermsTv).movementMethod = LinkMovementMethod.getInstance()
        }
    }


}
