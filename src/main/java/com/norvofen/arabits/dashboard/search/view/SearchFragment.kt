/*
 * Shows a vertical list of lessons taken from the fragment's arguments and filters it as the user
 * searches. viewCreated attaches the adapter before submitting the list. The unfiltered list is
 * kept in lessonsList, so each query filters the full set rather than the previous result. Taps in
 * the adapter go through lessonSelected to the base class's onLessonSelected.
 */
package com.norvofen.arabits.dashboard.search.view

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.view.lessons.LessonAdapter
import java.util.Locale

class SearchFragment : BaseSearchFragment(R.layout.fragment_search) {

    override var showSearch: Boolean = true
    override var showActionBar: Boolean = true
    override var title: String = ""

    private var lessonsList: List<Lesson>? = null

    private val searchViewType = true
    private val adapter: LessonAdapter by lazy { LessonAdapter(searchViewType) { lesson -> lessonSelected(lesson) } }

    override fun viewCreated() {
        val lessons = arguments?.getSerializable(getString(R.string.intent_extra_searchlist))
        initList()

        // Anything other than a List, including a missing argument, leaves the adapter empty and
        // lessonsList null.
        if(lessons is List<*>) {
            updateList(lessons as List<Lesson>)
        }
    }

    private fun updateList(lessons: List<Lesson>) {
        lessonsList = lessons
        adapter.submitList(lessons)
        requireView().findViewById<RecyclerView>(R.id.searchFragmentRecyclerView).scheduleLayoutAnimation()
    }

    private fun initList() {
        requireView().findViewById<RecyclerView>(R.id.searchFragmentRecyclerView).layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.searchFragmentRecyclerView).adapter = adapter
    }

    private fun lessonSelected(lesson: Lesson) {
        onLessonSelected(lesson)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition()
    }

    override fun onSearched(query: String) {
        if (query.isNotBlank()) {
            // The match is case-insensitive on name or subText, e.g. query "Verb" matches a lesson
            // named "verbs 1"; before any list arrives lessonsList is null and null is submitted.
            adapter.submitList(lessonsList?.filter { it.name.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())) || it.subText.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())) })
        } else {
            adapter.submitList(lessonsList)
        }
    }

}
