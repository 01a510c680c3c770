/*
 * Shows lesson search results grouped by course and filters them live as the user types. The
 * groups arrive as a serialized list in the fragment arguments. They go to
 * GlobalSearchLessonAdapter and are also copied into unfilteredResults, which stays unchanged and
 * is the base for every search. Each query builds filtered copies of the groups. A tapped lesson
 * gets its owning course attached before it is passed to the SearchListener.
 */
package com.norvofen.arabits.dashboard.search.view

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.copyGlobalSearchWithoutLessons
import com.norvofen.arabits.base.utils.getCourseModel
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.norvofen.arabits.dashboard.model.Lesson
import kotlinx.android.synthetic.main.fragment_search.view.*
import java.util.Locale

class GlobalLessonSearchFragment : BaseSearchFragment(R.layout.fragment_search) {
    override var showSearch = true
    override var showActionBar = true
    override var title = ""

    /**
     * Holds the list from the arguments. lessonSelected searches it to find which course a tapped
     * lesson belongs to.
     */
    var globalLessonSearchResult: ArrayList<GlobalLessonSearchResult> = ArrayList()

    private val unfilteredResults = ArrayList<GlobalLessonSearchResult>()

    private val adapter by lazy {
        GlobalSearchLessonAdapter() { lesson ->
            lessonSelected(lesson)
        }
    }

    /**
     * Disabled lessons are ignored. Groups are scanned in order, and the first group holding a
     * lesson with the same id gives its course. If no group matches, the lesson is still passed
     * on, but its course is not set here.
     */
    private fun lessonSelected(lesson: Lesson) {
        if (lesson.isEnabled) {
            wholeloop@ for (index in globalLessonSearchResult.indices) {
                if (globalLessonSearchResult[index].lessons?.any { resultLesson ->
                        resultLesson.id == lesson.id
                    } == true) {
                    lesson.course = globalLessonSearchResult[index].getCourseModel()
                    break@wholeloop
                }
            }
            onLessonSelected(lesson)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The let block runs even when the argument is missing, so the adapter is always attached.
        // A list is only submitted when the value really is a List.
        arguments?.getSerializable(getString(R.string.intent_extra_searchlist)).let {
            initList()
            if (it is List<*>) updateList(it as List<GlobalLessonSearchResult>?)
        }
    }

    private fun updateList(lessons: List<GlobalLessonSearchResult>?) {
        lessons?.let {
            globalLessonSearchResult = it as ArrayList<GlobalLessonSearchResult>
            unfilteredResults.addAll(it)
        }
        // A null list is still submitted, which leaves the adapter empty.
        adapter.submitList(lessons)
        // Replays the RecyclerView's layout animation for the newly shown items.
        requireView().searchFragmentRecyclerView.scheduleLayoutAnimation()
    }


    private fun initList() {
        requireView().searchFragmentRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().searchFragmentRecyclerView.adapter = adapter
    }


    override fun viewCreated() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition()
    }

    override fun onSearched(query: String) {
        // The unfiltered list itself is never changed, so a blank query restores the full results.
        if (query.isNullOrBlank().not()) {
            val filteredList = arrayListOf<GlobalLessonSearchResult>()
            unfilteredResults.forEach {
                // Each group is copied before its lessons are filtered, so unfilteredResults keeps
                // its full lesson lists. For example, the query "Verb" matches a lesson named
                // "verbs basics" or one whose subText contains "verb", because both sides are
                // lowercased. Groups with no match stay in the list with an empty lesson list, and
                // their header is then hidden by GlobalSearchViewHolder.
                val newGlobalSearch = it.copyGlobalSearchWithoutLessons()
                newGlobalSearch.lessons = it.lessons?.filter { item ->
                    item.name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase()) || item.subText.toLowerCase(Locale.getDefault())
                        .contains(query.toLowerCase())
                }
                filteredList.add(newGlobalSearch)
            }
            adapter.submitList(filteredList)
        } else {
            adapter.submitList(unfilteredResults)
        }
    }


}
