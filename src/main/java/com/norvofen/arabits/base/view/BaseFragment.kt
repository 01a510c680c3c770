/*
 * Gives each screen fragment a common base: it inflates the layout ID passed in, then calls the
 * subclass's viewCreated once the view exists. It also holds action-bar settings that subclasses
 * may override and an optional shared element with its transition name. It declares a listener
 * through which the host gets action-bar requests and logout.
 */
package com.norvofen.arabits.base.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norvofen.arabits.R

abstract class BaseFragment(private val layoutID: Int) : Fragment() {
    /**
     * javaClass is the concrete subclass, so a DoneFragment gets the tag "DoneFragment".
     */
    val fragmentTag = javaClass.simpleName

    open var title: String = javaClass.simpleName
    open var showActionBar: Boolean = false
    open var iconID: Int = R.drawable.ic_back_arrow
    open var showBackButton: Boolean = true

    var sharedElement: View? = null
    var sharedElementTransitionName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after super, so the view is ready when subclasses use it.
        viewCreated()
    }

    fun logIt(message: String) = Log.d(javaClass.simpleName, message)

    abstract fun viewCreated()

    fun setSharedElement(element: View, transitionName: String) {
        sharedElement = element
        sharedElementTransitionName = transitionName
    }

    fun hasSharedElement() =
        sharedElement != null && sharedElementTransitionName != null


    interface BaseListener {
        fun requestActionBar(
            show: Boolean = false,
            title: String? = null,
            iconID: Int? = null,
            subtitle: String? = null
        )

        fun logout()
    }
}
