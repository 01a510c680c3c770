/*
 * Serves as the abstract base for login-flow fragments and passes each user action to one
 * LoginListener, which the host registers with setListener. Each forwarding method does nothing
 * until a listener is set. On every resume it asks the listener to show or hide the action bar,
 * using showActionBar (false here) together with title and iconID from BaseFragment. It also wraps
 * pausing and resuming SmartLook screen recording.
 */
package com.norvofen.arabits.login.view

import com.norvofen.arabits.base.view.BaseFragment
import com.norvofen.arabits.utils.SmartLookAnalytics

abstract class BaseLoginFragment(layout: Int) :
    BaseFragment(layout) {
    /**
     * The host implements these callbacks. onEmailEntered and onOTPEntered also pass an onError
     * lambda, which the host can call later if the input is rejected.
     */
    interface LoginListener : BaseListener {
        fun onLogin(email: String, password: String)
        fun onCreateSignUp()
        fun onForgotSelected()
        fun onEmailEntered(email: String, onError: () -> Unit)
        fun onNewPasswordSet(newPassword: String)
        fun onOTPEntered(otp: String, onError: () -> Unit)
        fun onResendButtonPressed()
    }

    private var listener: LoginListener? = null
    override var showActionBar: Boolean = false

    protected fun onLogin(email: String, password: String) {
        listener?.onLogin(email, password)
    }
    protected fun onCreateSignUp() {
        listener?.onCreateSignUp()
    }
    protected fun onForgotSelected() {
        listener?.onForgotSelected()
    }
    /**
     * This method is public, while the other forwarders are protected.
     */
    fun onEmailEntered(email: String, onError: () -> Unit) {
        listener?.onEmailEntered(email, onError)
    }
    fun setListener(listener: LoginListener) {
        this.listener = listener
    }

    protected fun onNewPasswordSet(newPassword: String) {
        listener?.onNewPasswordSet(newPassword)
    }

    protected fun onOTPEntered(otp: String, onError: () -> Unit) {
        listener?.onOTPEntered(
            otp, onError
        )
    }

    protected fun onResendButtonPressed() {
        listener?.onResendButtonPressed()
    }

    override fun onResume() {
        super.onResume()
        // This runs after super.onResume, so the bar settings are applied again each time the
        // fragment comes back to the front.
        listener?.requestActionBar(showActionBar, title, iconID)
    }

    protected fun pauseSmartLookScreen() {
        SmartLookAnalytics.stopScreenRecording()
    }

    protected fun resumeSmartLookScreen() {
        SmartLookAnalytics.resumeScreenRecording()
    }
}
