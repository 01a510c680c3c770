/*
 * Base for the sign-up screens. It hides the action bar and sends each screen's user actions to
 * one SignUpListener, which the host sets through setListener. Subclasses call the protected
 * helpers, and each helper does nothing until a listener is set. On every resume it asks the
 * listener to show or hide the action bar, using this fragment's title and icon.
 */
package com.norvofen.arabits.signup.view

import com.norvofen.arabits.base.view.BaseFragment

abstract class BaseSignUpFragment(layout: Int) : BaseFragment(layout) {

    override var showActionBar: Boolean = false

    protected fun onCreateAccountEntered(studentName: String, studentGrade: String) {
        listener?.onCreateAccountEntered(studentName, studentGrade)
    }

    protected fun onGuestMoveToLogin() {
        listener?.onGuestMoveToLogin()
    }

    protected fun onAccountDetailsEntered(email: String, password: String) {
        listener?.onAccountDetailsEntered(email, password)
    }

    protected fun onResendButtonPressed() {
        listener?.onResendButtonPressed()
    }

    protected fun onVerifyEmail() {
        listener?.onVerifyEmail()
    }

    protected fun onSetLogin() {
        listener?.onSetLogin()
    }

    /**
     * Stays null until setListener is called, so actions taken before then are dropped.
     */
    private var listener: SignUpListener? = null

    fun setListener(listener: SignUpListener) {
        this.listener = listener
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, so the action bar matches whichever sign-up screen comes to the
        // front.
        listener?.requestActionBar(showActionBar, title, iconID)
    }

    /**
     * The host puts these callbacks into effect; each one matches a protected helper above.
     */
    interface SignUpListener : BaseListener {
        fun onCreateAccountEntered(studentName: String, studentGrade: String)
        fun onAccountDetailsEntered(email: String, password: String)
        fun onResendButtonPressed()
        fun onVerifyEmail()
        fun onGuestMoveToLogin()
        fun onSetLogin()
    }
}
