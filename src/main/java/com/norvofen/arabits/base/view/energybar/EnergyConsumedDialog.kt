/*
 * Shows a dialog for when energy runs out, with a subscribe button and an access-code field.
 * setListeners binds the views from alert and wires the handlers. Pressing Done validates the code
 * through energyBarManger on the main dispatcher, then hands off to onSuccess or onError.
 * onSuccess either sends a user without an email to sign-up or redeems the code and opens the
 * congrats screen. The lateinit views are assigned only in setListeners, so onSuccess, onError and
 * the watcher must not run before it.
 */
package com.norvofen.arabits.base.view.energybar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.enregy.RedeemAccessCodeRequest
import com.norvofen.arabits.base.enregy.model.AccessCodeValidResponse
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.BaseDialog
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.signup.view.CongratsViewActivity
import com.norvofen.arabits.signup.view.SignUpActivity
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnergyConsumedDialog(
    val context: Context,
    val energyBarManger: EnergyBarManger,
    val listener: (Boolean) -> Unit,
) : BaseDialog(context, R.layout.dailog_freebits_consumed) {

    /**
     * The dialog must be built with a BaseActivity context, otherwise this cast throws
     * ClassCastException during construction.
     */
    private val sessionController: SessionController = (context as BaseActivity).sessionController
    private lateinit var freeBitsConsumedDialogAccessCodeResultIv: ImageView
    private lateinit var AccessCodeETV: EditText
    private lateinit var freeBitsConsumedDialogAccessCodeIv: ImageView
    private lateinit var freeBitsConsumedDialogErrorText: TextView

    override fun setListeners() {
        // If alert is null, nothing is bound or wired here, and the lateinit views stay
        // unassigned.
        alert?.apply {
            val subscribeBTN = findViewById<View>(R.id.freeBitsConsumedDialogSubscribeBTN) as Button
            freeBitsConsumedDialogAccessCodeResultIv =
                findViewById<View>(R.id.freeBitsConsumedDialogAccessCodeResultIv) as ImageView
            freeBitsConsumedDialogAccessCodeIv =
                findViewById<View>(R.id.freeBitsConsumedDialogAccessCodeIv) as ImageView
            AccessCodeETV = findViewById<View>(R.id.freeBitsConsumedDialogAccessCodeEv) as EditText
            freeBitsConsumedDialogErrorText =
                findViewById<View>(R.id.freeBitsConsumedDialogErrorText) as TextView
            // Dismisses first and then reports true to the caller's listener, the only value
            // passed to it in this class.
            subscribeBTN.setOnClickListener {
                this@EnergyConsumedDialog.dismiss()
                listener(true)
            }
            AccessCodeETV.addTextChangedListener(accessCodeWatcher)
            AccessCodeETV.setOnEditorActionListener { view, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        view.hideKeyboard()
                        // The coroutine runs on Dispatchers.Main, so onSuccess and onError can
                        // update views directly after the suspending network calls return.
                        CoroutineScope(Dispatchers.Main).launch {
                            val promoCode = view.text.toString()
                            // Results that are neither Success nor ErrorResult are ignored,
                            // leaving the field's indicators unchanged.
                            when (val response = energyBarManger.isValidPromoCode(promoCode)) {
                                is Success -> onSuccess()
                                is ErrorResult -> onError(response)
                                else ->{}
                            }
                        }
                        // Returning true consumes the Done action, while any other action returns
                        // false so the default editor handling still runs.
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
        }
    }

    suspend fun onSuccess() {
        freeBitsConsumedDialogAccessCodeResultIv.show(true)
        freeBitsConsumedDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_correct)
        freeBitsConsumedDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_success)
        // A null user and a blank email both count as not signed up, and the typed code is
        // forwarded under "RedeemCode" so sign-up can redeem it.
        if (sessionController.getUser()?.email.isNullOrBlank()) {
            val signUpIntent = Intent(context, SignUpActivity::class.java)
            signUpIntent.putExtra(
                "RedeemCode",
                AccessCodeETV.text.toString()
            )
            context.startActivity(signUpIntent)
            dismiss()
        } else {
            val promoCode = AccessCodeETV.text.toString()
            val obj = RedeemAccessCodeRequest(promoCode)
            when (val respone = energyBarManger.redeemAcccessCode(obj)) {
                is Success -> {
                    val tokenReponse = sessionController.refreshToken()
                    // HttpURLConnection.HTTP_RESET is 205. Only that refresh result opens the
                    // congrats screen and dismisses the dialog; any other code, or a failed
                    // redeem, leaves the dialog open with the success icon shown.
                    if (tokenReponse == HttpURLConnection.HTTP_RESET) {
                        // The message gets a trailing space before it is passed on, and only the
                        // first subscription's duration is used, so an empty subscriptions list
                        // throws IndexOutOfBoundsException.
                        onContactUsSentSuccessfully(
                            context.getString(R.string.You_now_have_unlimitedfor) + " ",
                            respone.data.subscriptions[0].duration,
                            2000L, R.drawable.ic_confetti, 1
                        )
                        dismiss()
                    }
                }
                else ->{}
            }
        }
    }

    /**
     * Packs message, duration, icon and timeout as extras for CongratsViewActivity. The stepsBack
     * argument is not read.
     */
    private fun onContactUsSentSuccessfully(
        message: String,
        day: String,
        timeOut: Long, iconID: Int,
        stepsBack: Int
    ) {
        val intent = Intent(context, CongratsViewActivity::class.java)
        intent.putExtra("message", message)
        intent.putExtra("duration", day)
        intent.putExtra("icon", iconID)
        intent.putExtra("timeOut", timeOut)
        context.startActivity(intent)
    }

    fun onError(error: ErrorResult<AccessCodeValidResponse>) {
        // A 409 error gets the warning icon and blue-grey text, and every other error code gets
        // the wrong-code icon and red text. Both branches show the server's errorMessage.
        if (error.errorCode == 409) {
            freeBitsConsumedDialogAccessCodeResultIv.show(true)
            freeBitsConsumedDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_warning)
            freeBitsConsumedDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_warning)
            freeBitsConsumedDialogErrorText.show(true)
            freeBitsConsumedDialogErrorText.text = error.errorMessage
            freeBitsConsumedDialogErrorText.setTextColor(Color.parseColor("#7e9ecb"))
        } else {
            freeBitsConsumedDialogAccessCodeResultIv.show(true)
            freeBitsConsumedDialogAccessCodeResultIv.setImageResource(R.drawable.ic_access_code_wrong)
            freeBitsConsumedDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_access_code_wrong)
            freeBitsConsumedDialogErrorText.show(true)
            freeBitsConsumedDialogErrorText.text = error.errorMessage
            freeBitsConsumedDialogErrorText.setTextColor(Color.parseColor("#fc7676"))
        }
    }

    /**
     * Any edit hides the result icon and error text and restores the blue border, so a verdict for
     * an earlier code never stays on screen next to new input.
     */
    private val accessCodeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            freeBitsConsumedDialogAccessCodeResultIv.show(false)
            freeBitsConsumedDialogAccessCodeIv.setBackgroundResource(R.drawable.bg_button_blue_border)
            freeBitsConsumedDialogErrorText.show(false)
        }
    }
}
