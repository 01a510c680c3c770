/*
 * Base for search screens: it puts a search field in the toolbar and sends each typed or submitted
 * query to the overridable onSearched. Lesson picks from subclasses go through onLessonSelected to
 * the SearchListener given by setListener. That same listener is asked on every onResume to show
 * or hide the action bar with this screen's title and icon, so it has to be set before the
 * fragment resumes or the request is skipped. onCreate hooks a listener onto the shared element
 * enter transition so subclasses hear about its end through onTransitionEnd.
 */
package com.norvofen.arabits.dashboard.search.view

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.transition.Transition
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.BasicTransition
import com.norvofen.arabits.base.view.BaseFragment
import com.norvofen.arabits.dashboard.model.Lesson

abstract class BaseSearchFragment(layout: Int) : BaseFragment(layout) {

    private var searchListener : SearchListener? = null

    override var showActionBar = false
    open var showSearch = false

    /**
     * Only the end of the transition is passed on; start, pause, resume and cancel are ignored.
     */
    private val listener = object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            this@BaseSearchFragment.onTransitionEnd()
        }

        override fun onTransitionResume(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
    }

    protected fun onLessonSelected(lesson: Lesson) {
        searchListener?.onLessonSelected(lesson)
    }

    fun setListener(listener: SearchListener) {
        this.searchListener = listener
    }

    interface SearchListener : BaseFragment.BaseListener {
        fun onLessonSelected(lesson : Lesson)
    }


    override fun onResume() {
        super.onResume()
        // Runs on each resume, not just the first, so the host re-applies this screen's action bar
        // state when the user comes back to it.
        searchListener?.requestActionBar(showActionBar, title, iconID)
    }

    protected fun log(message: String) =  Log.d(this.javaClass.simpleName, "CUSTOM LOGG:: $message")

        override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, Android never calls onCreateOptionsMenu and the search field is never
        // added.
        setHasOptionsMenu(true)
        setTransitionListener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated()
    }

    protected open fun onTransitionEnd() {}

    /**
     * If no shared element enter transition is set, the safe call makes this a no-op and
     * onTransitionEnd is never fired.
     */
    private fun setTransitionListener() {
        (sharedElementEnterTransition as BasicTransition?)?.addListener(listener)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.searchable_toolbar, menu)
        val myActionMenuItem = menu.findItem(R.id.action_search)
        val searchView = myActionMenuItem?.actionView as androidx.appcompat.widget.SearchView
        searchView.queryHint = "Search"
        // Keeps the field expanded rather than collapsed to an icon, so the user can type at once.
        searchView.setIconifiedByDefault(false)
        searchView.requestFocus()


        // The magnifier icon is taken out of its parent layout, so the expanded field shows
        // without it.
        searchView.findViewById<ImageView>(R.id.search_mag_icon).let { searchMagIcon ->
            val searchBar = searchMagIcon.parent as ViewGroup // get parent
            searchBar.removeView(searchMagIcon)// remove it
        }

        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let { this@BaseSearchFragment.onSearched(it) }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke goes to onSearched, so filtering is live; returning true marks
                // both events as handled.
                newText?.let { this@BaseSearchFragment.onSearched(it) }
                return true
            }

        })
    }

    /**
     * Does nothing by default; subclasses override it to filter.
     */
    open fun onSearched(query: String) {

    }


}
