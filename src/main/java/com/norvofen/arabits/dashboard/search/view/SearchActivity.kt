/*
 * Hosts one of two search fragments, chosen by a serializable extra in the launching intent, hands
 * it the intent's full extras as arguments and registers itself as its listener. When a lesson is
 * picked, a locked assessment shows an error over the fragment container and nothing else happens.
 * Any other lesson is returned to the caller as an OK result, and the activity finishes.
 */
package com.norvofen.arabits.dashboard.search.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType

class SearchActivity : BaseActivity(R.layout.activity_search), BaseSearchFragment.SearchListener {

    enum class SearchViewType {
        GlobalLessonSearch,
        LessonSearch
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolBar : Toolbar = findViewById(R.id.searchHeaderToolbar)
        setCustomActionBar(toolBar)

        // The cast is non-null, so a missing extra makes the cast fail and onCreate throw; callers
        // must always supply it.
        val searchViewType = intent.extras?.getSerializable(getString(R.string.intent_extra_searchView)) as SearchViewType
        selectScreen(searchViewType)
    }

    private fun selectScreen(searchViewType: SearchViewType) {
        val fragment = when (searchViewType) {
            SearchViewType.LessonSearch -> {
                SearchFragment()
            }
            SearchViewType.GlobalLessonSearch -> {
                GlobalLessonSearchFragment()
            }
        }
        fragment.setListener(this)
        // Passing the whole extras bundle lets the chosen fragment read its own keys, such as the
        // lesson list that SearchFragment reads.
        fragment.arguments = intent.extras
        transactFragment(fragment, R.id.searchActivityContainer)
    }

    override fun onLessonSelected(lesson: Lesson) {
        // An assessment whose criteria are not met cannot be opened
        if (lesson.type == LessonType.Assessment && lesson.status == Lesson.STATUS_LOCKED){
            findViewById<FrameLayout>(R.id.searchActivityContainer).displayToUser(getString(R.string.error_assessment_criteria_not_met))
            return
        }

        val intent = Intent()
        intent.putExtra(getString(R.string.intent_extra_lessons), lesson)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
