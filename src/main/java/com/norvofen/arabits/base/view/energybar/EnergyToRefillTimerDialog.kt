/*
 * Shows a countdown until energy refills, plus an access-code field that checks and redeems a
 * code. setListeners binds the views from alert and wires the buttons. It starts the timer when
 * there is time left, and hooks the code field's Done action to a main-thread coroutine. That
 * coroutine asks energyBarManger to validate the code and hands the result to onSuccess or
 * onError. onSuccess either sends a user without an email to sign-up, or redeems the code,
 * refreshes the token and opens the congrats screen. setOnFinish must be called before start runs,
 * because start reads the lateinit onFinished.
 */
package com.norvofen.arabits.base.view.energybar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeValidResponse
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.BaseDialog
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A durationInMillis of zero or less hides the timer views instead of counting. listener is
 * invoked only with true, from the continue button.
 */
class EnergyToRefillTimerDialog(
    val context: Context, val durationInMillis: Long,
    val energyBarManger: EnergyBarManger, val listener: (result: Boolean) -> Unit
) : BaseDialog(context, R.layout.dialog_time_to_refill_energy) {
    private lateinit var continueBTN: Button
    private lateinit var cancelBTN: Button
    private lateinit var cancelIMG: ImageView
    private lateinit var timeToRefillDialogAccessCodeResultIv: ImageView
    private lateinit var timeToRefillDialogAccessCodeIv: ImageView
    private lateinit var AccessCodeETV: EditText
    private lateinit var timeToRefillDialogErrorText: TextView
    private lateinit var timeToRefillDialogSearchImage: ImageView
    private lateinit var timeToRefillDialogTimerTV: TextView
    private lateinit var timeToRefillDialogToRefillTv: TextView
    /**
     * The cast runs at construction, so a context that is not a BaseActivity throws
     * ClassCastException there.
     */
    private val sessionController = (context as BaseActivity).sessionController
    /**
     * Holds whatever startTimer returns; it stays null when durationInMillis is not positive.
     */
    private var timer: CountDownTimer? = null

    /**
     * Reading this before setOnFinish throws UninitializedPropertyAccessException, so start
     * depends on setOnFinish having been called first.
     */
    private lateinit var onFinished: () -> Unit

    /**
     * Every view lookup happens inside alert?.let, so with a null alert no view is bound. Any
     * later use of these lateinit views would then throw.
     */
    override fun setListeners() {
        alert?.let {
            continueBTN = it.findViewById(R.id.timeToRefillDialogSubscribeBTN)
            cancelBTN = it.findViewById(R.id.timeToRefillDialogCancelBTN)
            cancelIMG = it.findViewById(R.id.timeToRefillDialogCancel)
            timeToRefillDialogAccessCodeResultIv = it.findViewById(R.id.timeToRefillDialogAccessCodeResultIv)
            timeToRefillDialogAccessCodeIv = it.findViewById(R.id.timeToRefillDialogAccessCodeIv)
            AccessCodeETV = it.findViewById(R.id.timeToRefillDialogAccessCodeEv)
            timeToRefillDialogErrorText = it.findViewById(R.id.timeToRefillDialogErrorText)
            timeToRefillDialogSearchImage = it.findViewById(R.id.timeToRefillDialogSearchImage)
            timeToRefillDialogTimerTV = it.findViewById(R.id.timeToRefillDialogTimerTV)
            timeToRefillDialogToRefillTv = it.findViewById(R.id.timeToRefillDialogToRefillTv)

            // Reports true to the caller before dismissing; the cancel icon and cancel button only
            // dismiss.
            continueBTN.setOnClickListener {
                listener(true)
                dismiss()
            }

            cancelIMG.setOnClickListener {
                dismiss()
            }

            cancelBTN.setOnClickListener {
                dismiss()
            }
            //Timer
            if (durationInMillis > 0) {
                start()
            } else {
                show(timeToRefillDialogTimerTV, false)
                show(timeToRefillDialogSearchImage, false)
                show(timeToRefillDialogToRefillTv, false)
            }
            // Code
            AccessCodeETV.addTextChangedListener(accessCodeWatcher)
            // Only IME_ACTION_DONE triggers validation; other actions return false so the default
            // handling still applies.
            AccessCodeETV.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v)
                    // Runs on the main thread so onSuccess and onError can update views after the
                    // suspend calls. A result that is neither Success nor ErrorResult changes
                    // nothing.
                    CoroutineScope(Dispatchers.Main).launch {
                        val result = energyBarManger.isValidPromoCode(v.text.toString())
                        if (result is Success) {
                            onSuccess()
                        } else if (result is ErrorResult) {
                            onError(result)
                        }
                    }
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }
    }

    /**
     * The tick callback ignores the remaining millis it receives and asks energyBarManger for the
     * formatted text. onFinished is passed through as the finish callback.
     */
    fun start() {
        timer = startTimer(durationInMillis, { _ ->
            timeToRefillDialogTimerTV.text = energyBarManger.formatTimeRemaining()
        }, onFinished)
    }

    /**
     * Returns this so it can be chained onto the constructor before the dialog is shown.
     */
    fun setOnFinish(onFinished: () -> Unit): EnergyToRefillTimerDialog {
        this.onFinished = onFinished
        return this
    }

    /**
     * Splits millis into hours, leftover minutes and leftover seconds. For example, 3,725,000 ms
     * gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so "01:02:05". Hours never
     * wrap, so 100 hours or more print three digits.
     */
    private fun formatTimeRemaining(timeRemaining: Long): CharSequence {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(timeRemaining),
            TimeUnit.MILLISECONDS.toMinutes(timeRemaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeRemaining)),
            TimeUnit.MILLISECONDS.toSeconds(timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeRemaining))
        )
    }

    /* Code Verification */
    private val accessCodeWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Any edit clears the previous verdict: it hides the result icon and error text and
        // restores the blue border.
        override fun afterTextChanged(s: Editable?) {
            show(timeToRefillDialogAccessCodeResultIv, false)
            timeToRefillDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_button_blue_border)
            show(timeToRefillDialogErrorText, false)
        }
    }

    /**
     * Starts CongratsViewActivity with the message, duration, icon and timeOut as extras.
     */
    private fun onContactUsSentSuccessfully(
        message: String,
        duration: String?,
        timeOut: Long,
        iconID: Int,
        stepsBack: Int
    ) {
        val intent = Intent(context, CongratsViewActivity::class.java)
        intent.putExtra("message", message)
        intent.putExtra("duration", duration)
        intent.putExtra("icon", iconID)
        intent.putExtra("timeOut", timeOut)
        context.startActivity(intent)
    }

    /**
     * Marks the code as correct before redeeming, so the correct icon stays visible even if
     * redemption or the token refresh does not succeed.
     */
    suspend fun onSuccess() {
        show(timeToRefillDialogAccessCodeResultIv, true)
        timeToRefillDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_correct)
        timeToRefillDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_success)
        // A missing user or a blank email counts as not signed up. The code travels to
        // SignUpActivity under "RedeemCode" instead of being redeemed here.
        if (sessionController.getUser()?.email.isNullOrBlank()) {
            val intent = Intent(context, SignUpActivity::class.java)
            intent.putExtra("RedeemCode", AccessCodeETV.text.toString())
            context.startActivity(intent)
            dismiss()

        } else {
            val request = RedeemAccessCodeRequest(AccessCodeETV.text.toString())
            // Redeems the same text that was validated. The field could have been edited in
            // between, since afterTextChanged only resets visuals.
            val redeemResponse = energyBarManger.redeemAcccessCode(request)
            if (redeemResponse is Success) {
                val refreshCode = sessionController.refreshToken()
                // Only a refresh result of 205 shows the congrats screen and dismisses. Any other
                // value leaves the dialog open with the success indicator.
                if (refreshCode == 205) {

                    // Reads the duration of the first subscription, so the redeem response must
                    // contain at least one. The congrats screen gets a 2000 ms timeOut.
                    onContactUsSentSuccessfully(
                        context.getString(R.string.You_now_have_unlimitedfor) + "  ",
                        redeemResponse.data.subscriptions[0].duration,
                        2000L,
                        R.drawable.ic_confetti,
                        1
                    )
                    dismiss()
                }
            }
        }


    }

    /**
     * Error code 409 shows the warning style with "Code already used"; every other code shows the
     * wrong-code style with "Code not valid".
     */
    fun onError(result: ErrorResult<AccessCodeValidResponse>) {
        if (result.errorCode == 409) {
            show(timeToRefillDialogAccessCodeResultIv, true)
            timeToRefillDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_warning)
            timeToRefillDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_warning)
            show(timeToRefillDialogErrorText, true)
            timeToRefillDialogErrorText.text = context.getString(R.string.Code_already_used)
            timeToRefillDialogErrorText.setTextColor(Color.parseColor("#7e9ecb"))

        } else {

            show(timeToRefillDialogAccessCodeResultIv, true)
            timeToRefillDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_wrong)
            timeToRefillDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_wrong)
            show(timeToRefillDialogErrorText, true)
            timeToRefillDialogErrorText.text = context.getString(R.string.Code_not_valid)
            timeToRefillDialogErrorText.setTextColor(Color.parseColor("#fc7676"))

        }
    }
    /* End Code Verification */
}
