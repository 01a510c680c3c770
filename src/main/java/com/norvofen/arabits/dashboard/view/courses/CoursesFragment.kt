/*
 * Connects the course list and the profile and search buttons to the shared view model and the
 * dashboard listener. Loading state drives the loader and the course list feeds the adapter.
 * Tapping a course registers its image as the shared element before the listener navigates. Search
 * fetches results first and opens the search screen when they arrive.
 */
package com.norvofen.arabits.dashboard.view.courses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.dashboard.CourseViewModel
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.search.view.SearchActivity
import com.norvofen.arabits.dashboard.view.BaseDashboardFragment
import com.squareup.picasso.Picasso
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The dashboard's first screen: the courses, with the global lesson search and the profile. On the
 * first launch there is no session yet, so a guest account is made before the courses are fetched.
 */
class CoursesFragment : BaseDashboardFragment(R.layout.fragment_courses) {

    /**
     * Scoped to the activity through Koin, so the activity's other fragments see the same instance
     * and its LiveData values.
     */
    private val viewModel: CourseViewModel by sharedViewModel()
    /**
     * Lazy, so one adapter serves every view the fragment creates.
     */
    private val adapter by lazy { CourseAdapter { view, course -> courseSelected(view, course) } }

    // The search results stay in the view model, so the search screen opens only when asked for.
    private var searchRequested = false

    override fun viewCreated() {
        with(requireView().findViewById<RecyclerView>(R.id.coursesFragmentRecyclerView)) {
            layoutManager = LinearLayoutManager(this@CoursesFragment.context, RecyclerView.VERTICAL, false)
            adapter = this@CoursesFragment.adapter
        }
        requireView().findViewById<View>(R.id.coursesFragmentProfileBtn).setOnClickListener { onShowProfile() }
        requireView().findViewById<View>(R.id.coursesFragmentSearchBtn).setOnClickListener {
            searchRequested = true
            viewModel.fetchGlobalLessonSearch()
        }

        // Each observer is tied to the view's lifecycle, so observers from an earlier view stop
        // when that view is destroyed.
        viewModel.state.observe(viewLifecycleOwner, loadingObserver)
        viewModel.courseList.observe(viewLifecycleOwner, Observer { adapter.submitList(it) })
        // LiveData hands its last value to every new observer, so without the flag a recreated
        // view would reopen search with old results.
        viewModel.globalLessonSearch.observe(viewLifecycleOwner, Observer { results ->
            if (searchRequested && results != null) {
                // Cleared before opening, so one request opens the screen once.
                searchRequested = false
                onShowSearch(list = results, searchViewType = SearchActivity.SearchViewType.GlobalLessonSearch)
            }
        })

        // An empty refresh token means there is no session. A guest account is requested and the
        // courses are fetched in its callback, whatever its two arguments report.
        if (viewModel.session.getRefreshToken().isEmpty()) {
            viewModel.attemptGuest { _, _ -> viewModel.fetchCourses() }
        } else {
            viewModel.fetchCourses()
        }
    }

    /**
     * Any state other than Loading hides the loader.
     */
    private val loadingObserver = Observer<BaseViewModel.BaseState> {
        when (it) {
            BaseViewModel.BaseState.Loading -> showLoader()
            else -> showLoader(false)
        }
    }

    private fun courseSelected(image: ImageView, course: Course) {
        // Uses the same transition name the row image got in bind, and is set before the listener
        // navigates away.
        setSharedElement(image, getString(R.string.transitionName, course.id))
        onCourseSelected(course)
    }

    private class CourseAdapter(
        private val onCourseSelected: (ImageView, Course) -> Unit
    ) : ListAdapter<Course, CourseViewHolder>(CourseDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CourseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false))

        override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
            holder.bind(getItem(position), onCourseSelected)
        }
    }

    private class CourseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image = itemView.findViewById<ImageView>(R.id.itemCourseImageView)
        private val title = itemView.findViewById<TextView>(R.id.itemCourseTitleTV)
        private val subtitle = itemView.findViewById<TextView>(R.id.itemCourseSubTitleTV)

        fun bind(course: Course, listener: (ImageView, Course) -> Unit) {
            title.text = course.nameEn
            subtitle.text = course.nameAr
            // Built from the course id, so each row's image gets its own name.
            image.transitionName = itemView.context.getString(R.string.transitionName, course.id)
            // A null thumbnail gives Picasso a null path, which loads nothing and leaves the
            // placeholder in place.
            Picasso.get().load(course.thumbnail?.appendBaseContentURL())
                .placeholder(R.drawable.course_placeholder)
                .into(image)
            // The image goes along with the course so that courseSelected can use it as the shared
            // element.
            itemView.setOnClickListener { listener(image, course) }
        }
    }

    private object CourseDiff : DiffUtil.ItemCallback<Course>() {
        /**
         * Courses match by id; equals decides whether a row is rebound.
         */
        override fun areItemsTheSame(oldItem: Course, newItem: Course) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Course, newItem: Course) = oldItem == newItem
    }
}
