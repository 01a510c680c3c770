/*
 * Defines a BaseFragment variant that forwards an internet-connected event, with its Bundle, to
 * the one registered BaseConnectionListener. Subclasses trigger it, and BaseActivity implements
 * the listener with an empty default.
 */
package com.norvofen.arabits.base.view

import android.os.Bundle
import androidx.annotation.LayoutRes

abstract class BaseConnectivityFragment(@LayoutRes private val layoutID: Int) : BaseFragment(layoutID) {

    private var connectionListener: BaseConnectionListener? = null

    /**
     * The call is dropped if setListener has not been called.
     */
    protected fun onInternetConnected(bundle: Bundle) {
        connectionListener?.onInternetConnected(bundle)
    }

    /**
     * Sets the listener that is notified through [onInternetConnected]
     */
    fun setListener(listener: BaseConnectionListener) {
        connectionListener = listener
    }

    interface BaseConnectionListener {
        fun onInternetConnected(bundle: Bundle)
    }
}
