/*
 * Gives each dashboard screen protected calls that pass its choices on to one DashboardListener,
 * plus a loader dialog and a hook that fires when the shared-element enter transition ends. The
 * transition listener is attached in onCreate, so the transition must already be set by then, as
 * applyBasicTransitions does.
 */
package com.norvofen.arabits.dashboard.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.annotation.LayoutRes
import androidx.transition.Transition
import com.norvofen.arabits.base.utils.BasicTransition
import com.norvofen.arabits.base.utils.LoadingDialog
import com.norvofen.arabits.base.view.BaseFragment
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.search.view.SearchActivity
import com.norvofen.arabits.subscription.view.SubscribeActivity

/**
 * Base of the dashboard screens (courses, lessons, topics): forwards their choices to the listener
 * set by setListener, shows the loader and reports the end of the shared-element enter transition.
 */
abstract class BaseDashboardFragment(@LayoutRes layoutID: Int) : BaseFragment(layoutID) {

    /**
     * Until setListener is called, every forwarding method does nothing.
     */
    private var dashboardListener: DashboardListener? = null

    /**
     * Built on first use from the context at that moment. If the fragment was not attached then,
     * it stays null and showLoader does nothing.
     */
    private val loader: LoadingDialog? by lazy {
        context?.let { LoadingDialog(it) }
    }

    /**
     * Protected so that subclasses can check transitionPlaying.
     */
    protected val transitionListener = DashboardTransitionListener()

    fun setListener(listener: DashboardListener) {
        dashboardListener = listener
    }

    protected fun onCourseSelected(course: Course) {
        dashboardListener?.onCourseSelected(course)
    }

    protected fun onShowProfile() {
        dashboardListener?.onShowProfile()
    }

    protected fun onLessonSelected(lesson: Lesson) {
        dashboardListener?.onLessonSelected(lesson)
    }

    /**
     * The list is passed on as it is; searchViewType tells the receiver what it holds.
     */
    protected fun onShowSearch(list: Any, searchViewType: SearchActivity.SearchViewType) {
        dashboardListener?.onShowSearch(list, searchViewType)
    }

    protected fun onActivitySelected(bundle: BitInfoBundle) {
        dashboardListener?.onStartActivity(bundle)
    }

    protected fun onAttemptedAssessmentSelected(bundle: BitInfoBundle, isLearnAssessment: Boolean) {
        dashboardListener?.onShowAssessmentResults(bundle, isLearnAssessment)
    }

    protected fun showSubscriptionScreen() {
        // Nothing starts when the fragment has no activity.
        activity?.let { startActivity(Intent(it, SubscribeActivity::class.java)) }
    }

    protected fun showLoader(show: Boolean = true) {
        if (show) {
            loader?.show()
        } else {
            loader?.dismiss()
        }
    }

    /**
     * Tagged with the subclass's simple name.
     */
    protected fun log(message: String) = Log.d(javaClass.simpleName, "CUSTOM LOGG:: $message")

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast accepts null, so a screen without a shared-element transition gets no listener.
        // Any transition that is not a BasicTransition makes the cast throw.
        super.onCreate(savedInstanceState)
        (sharedElementEnterTransition as BasicTransition?)?.addListener(transitionListener)
    }

    /**
     * Runs only when the transition ends, not when it is cancelled.
     */
    protected open fun onTransitionEnd() = Unit

    inner class DashboardTransitionListener : Transition.TransitionListener {
        var transitionPlaying = false
            private set

        override fun onTransitionStart(transition: Transition) {
            transitionPlaying = true
        }

        /**
         * Clears the flag before the hook runs, so the hook sees transitionPlaying as false.
         */
        override fun onTransitionEnd(transition: Transition) {
            transitionPlaying = false
            this@BaseDashboardFragment.onTransitionEnd()
        }

        override fun onTransitionCancel(transition: Transition) {
            transitionPlaying = false
        }

        override fun onTransitionPause(transition: Transition) = Unit

        override fun onTransitionResume(transition: Transition) = Unit
    }

    interface DashboardListener : BaseListener {
        fun onShowSearch(searchList: Any, searchViewType: SearchActivity.SearchViewType)
        fun onCourseSelected(course: Course)
        fun onLessonSelected(lesson: Lesson)
        fun onShowProfile()
        fun onStartActivity(bundle: BitInfoBundle)
        fun onShowAssessmentResults(bitInfoBundle: BitInfoBundle, isLearnAssessment: Boolean)
    }
}
