/*
 * Gives profile screens a shared base that forwards menu choices to a host-supplied
 * ProfileListener, asks that listener for the action bar on each resume, and wraps a loading
 * dialog. The host must call setListener first; until then every forwarding call and the action
 * bar request do nothing. In onCreate the options menu is enabled and a listener is hooked to the
 * shared-element enter transition, so subclasses learn of its end through onTransitionEnd, while
 * onViewCreated hands off to viewCreated.
 */
package com.norvofen.arabits.dashboard.view.profile.Base

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.transition.Transition
import com.norvofen.arabits.base.utils.BasicTransition
import com.norvofen.arabits.base.utils.LoadingDialog
import com.norvofen.arabits.base.view.BaseFragment

abstract class BaseProfileFragment(layout: Int) : BaseFragment(layout) {

    private var profileListener: ProfileListener? = null

    /**
     * Built on first use from the fragment's context; if that first use comes while the fragment
     * has no context, lazy keeps the null and showLoader stays a no-op from then on.
     */
    private val loader: LoadingDialog? by lazy {
        context?.let { LoadingDialog(it) }
    }

    override var showActionBar: Boolean = true

    fun logoutUser(){
        profileListener?.logout()
    }

    protected fun onChangePasswordSelected(){
        profileListener?.onChangePasswordSelected()
    }

    protected fun onConfirmingDelete(){
        profileListener?.onConfirmingDelete()
    }

    protected fun onPurchaseInfoSelected(){
        profileListener?.onPurchaseInfoSelected()
    }

    protected fun onAboutSelected(){
        profileListener?.onAboutSelected()
    }

    protected fun onAccountSettingsSelected() {
        profileListener?.onAccountSettingsSelected()
    }

    protected fun onContactUsSelected() {
        profileListener?.onContactUsSelected()
    }

    fun setListener(listener: ProfileListener) {
        profileListener = listener
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this fragment restores its own action bar flag,
        // title and icon over whatever the previous screen requested.
        profileListener?.requestActionBar(showActionBar, this.title, this.iconID)
    }

    /**
     * The tag is the runtime subclass name, so each profile screen logs under its own name.
     */
    protected fun log(message: String) = Log.d(javaClass.simpleName, "CUSTOM LOGG:: $message")



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        setTransitionListener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated()
    }

    private val listener = object : Transition.TransitionListener {
        override fun onTransitionPause(transition: Transition) = Unit

        override fun onTransitionResume(transition: Transition) = Unit

        override fun onTransitionStart(transition: Transition) = Unit

        override fun onTransitionEnd(transition: Transition) {
            onTransitionEnd()
        }

        override fun onTransitionCancel(transition: Transition) = Unit
    }

    protected open fun onTransitionEnd() = Unit

    /**
     * Reads the transition once, during onCreate: it must be a BasicTransition or null, and a
     * transition set after onCreate gets no listener.
     */
    private fun setTransitionListener() {
        (sharedElementEnterTransition as BasicTransition?)?.addListener(listener)
    }

    protected fun showLoader(show: Boolean = true) {
        if (show) {
            loader?.show()
        } else {
            loader?.dismiss()
        }
    }



    interface ProfileListener : BaseListener {
        fun onPurchaseInfoSelected()
        fun onChangePasswordSelected()
        fun onConfirmingDelete()
        fun onAboutSelected()
        fun onAccountSettingsSelected()
        fun onContactUsSelected()
    }
}
