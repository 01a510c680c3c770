/*
 * Shows the lessons of one course under a collapsing header, reading the course from the fragment
 * arguments and sharing a CourseViewModel with the activity. onCreate postpones the enter
 * transition, and the header image load in viewCreated resumes it whether the image loads or
 * fails. Each onResume requests the course's lessons again, and the lessons observer is attached
 * either after the first layout when no transition is playing or when the transition ends. Taps on
 * locked lessons show either a snackbar or a premium dialog, and each list update may show a
 * one-time assessment alert, tracked per course in Prefs.
 */
package com.norvofen.arabits.dashboard.view.lessons

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.ArabitsSnackBar
import com.norvofen.arabits.base.view.EnergyBar
import com.norvofen.arabits.dashboard.CourseViewModel
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.search.view.SearchActivity
import com.norvofen.arabits.dashboard.utils.AssessmentAvailableDialog
import com.norvofen.arabits.dashboard.view.BaseDashboardFragment
import com.norvofen.arabits.dashboard.view.PremiumContentDialog
import com.norvofen.arabits.subscription.view.SubscribeActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class LessonsFragment : BaseDashboardFragment(R.layout.fragment_lessons) {
    private var premiumDialog: PremiumContentDialog? = null
    private var lessonLockedMessage: ArabitsSnackBar? = null
    /**
     * Created on first use, so initList wires the same instance that updateList later feeds; every
     * row tap is routed to lessonSelected.
     */
    private val adapter by lazy { LessonAdapter { lesson -> lessonSelected(lesson) } }
    private val viewModel: CourseViewModel by sharedViewModel()
    private var currentCourse: Course? = null

    private val prefs : Prefs by inject()

    /**
     * Last non-null list delivered by lessonsListObserver, passed to search; it stays empty until
     * the first emission.
     */
    private var lessonsList: List<Lesson> = emptyList()

    /**
     * Any snackbar from an earlier tap is dismissed first. A locked Assessment gets the
     * criteria-not-met snackbar, while any other locked lesson, for example a locked Learn lesson,
     * opens the premium dialog.
     */
    private fun lessonSelected(lesson: Lesson) {
        hidePreviousMessage()
        // status 0 means the lesson is locked
        if (lesson.type == LessonType.Assessment && lesson.status == Lesson.STATUS_LOCKED) {
            showLockedLessonMessage()
            return
        }
        if (lesson.status == Lesson.STATUS_LOCKED) {
            showPremiumPopUp()
        } else onLessonSelected(lesson)
    }

    private fun showPremiumPopUp() {
        // The previous dialog is dismissed before a new one replaces it. The non-null assertion
        // requires the fragment to be attached to a context here.
        premiumDialog = this.context?.let {
            premiumDialog?.dismiss()
            PremiumContentDialog(it,viewModel.energyBarManger)
        }!!
        premiumDialog?.show()
        premiumDialog?.onPositiveClicked {
            launchSubscriptionActivity()
        }
    }
    private fun launchSubscriptionActivity(){
        val intent = Intent(activity, SubscribeActivity::class.java)
        startActivity(intent)
    }

    override fun viewCreated() {
        readCourseFromBundle()

        initList()

        currentCourse?.let { setCourseToView(it) }

        // The loader only tracks view model state when this screen was not reached from global
        // search.
        if (!viewModel.comingFromGlobalSearch) {
            viewModel.state.observe(viewLifecycleOwner,loadingObserver)
        }

        setListenersIfViewIsReady()

        requireView().findViewById<ImageView>(R.id.lessonFragmentHeaderBackButton).setOnClickListener {
            activity?.onBackPressed()
        }
        // Search receives the snapshot held in lessonsList at the moment of the click.
        requireView().findViewById<ImageView>(R.id.lessonFragmentHeaderSearch).setOnClickListener {
            onShowSearch(
                list = lessonsList,
                searchViewType = SearchActivity.SearchViewType.LessonSearch
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Lessons are requested again on every resume, so returning from a lesson refreshes their
        // statuses.
        fetchCourseDetails()
        seePendingBundleMethods()
        // Observed with the fragment as owner and removed in onPause, so updates arrive only while
        // resumed and repeated resumes do not stack observers.
        viewModel.energyBarMangerValue.observe(this, energyBarMangerObserver)
    }

    override fun onPause() {
        super.onPause()
        viewModel.energyBarMangerValue.removeObserver(energyBarMangerObserver)
    }

    private val loadingObserver = Observer<BaseViewModel.BaseState> {
        when (it) {
            BaseViewModel.BaseState.Loading -> showLoader()
            BaseViewModel.BaseState.Success, BaseViewModel.BaseState.Error -> showLoader(false)
        }
    }


    /**
     * The latest manager is written back to the view model, so a premium dialog opened later is
     * built with current values.
     */
    private val energyBarMangerObserver =
        Observer<EnergyBarManger> { energyBarManger ->
            viewModel.energyBarManger = energyBarManger
            setMotionLayout(energyBarManger)
        }

    /**
     * When enabled, the energy bar is shown in a light style and hidden in the collapsed
     * constraint set. When disabled, the battery progress bar is hidden in both constraint sets.
     */
    fun setMotionLayout(energyBarManger: EnergyBarManger) {
        if (energyBarManger.isEnabled()) {
            requireView().findViewById<EnergyBar>(R.id.energyBar).show(true)
            requireView().findViewById<MotionLayout>(R.id.lessonFragmentMotionLayout)
                .getConstraintSet(R.id.collapsed)
                .setVisibility(R.id.energyBar, View.GONE)
            requireView().findViewById<EnergyBar>(R.id.energyBar).setDark(false)
            requireView().findViewById<EnergyBar>(R.id.energyBar).setProgress(energyBarManger)
        } else {
            requireView().findViewById<MotionLayout>(R.id.lessonFragmentMotionLayout)
                .getConstraintSet(R.id.expanded)
                .setVisibility(R.id.batteryProgressBar, View.GONE)
            requireView().findViewById<MotionLayout>(R.id.lessonFragmentMotionLayout)
                .getConstraintSet(R.id.collapsed)
                .setVisibility(R.id.batteryProgressBar, View.GONE)
        }


        requireView().findViewById<MotionLayout>(R.id.lessonFragmentMotionLayout)
            .setTransitionListener(object : MotionLayout.TransitionListener {
                override fun onTransitionStarted(p0: MotionLayout?, p1: Int, p2: Int) {}

                override fun onTransitionChange(p0: MotionLayout?, p1: Int, p2: Int, p3: Float) {}

                // Once a collapse or expand finishes, the bar turns dark only at the motion
                // layout's end state, and its progress is redrawn.
                override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                    if (energyBarManger.isEnabled()) {
                        if (motionLayout?.currentState == motionLayout?.endState)
                            requireView().findViewById<EnergyBar>(R.id.energyBar).setDark(true)
                        else
                            requireView().findViewById<EnergyBar>(R.id.energyBar).setDark(false)
                        requireView().findViewById<EnergyBar>(R.id.energyBar).setProgress(energyBarManger)

                    }
                }

                override fun onTransitionTrigger(p0: MotionLayout?, p1: Int, p2: Boolean, p3: Float) {}

            })
        // Rebuilding makes the edited constraint sets take effect on the running layout.
        requireView().findViewById<MotionLayout>(R.id.lessonFragmentMotionLayout).rebuildScene()
    }

    private fun fetchCourseDetails() {
        // With no course read from the arguments, nothing is requested.
        currentCourse?.let { viewModel.fetchLessons(it.id) }
    }


    /**
     * A null emission is ignored, so the list keeps showing its previous lessons.
     */
    private val lessonsListObserver = Observer<List<Lesson>?> {
        it?.let {
            lessonsList = it
            updateList(it)
        }
    }

    override fun onTransitionEnd() {
        setListeners()
    }

    private fun setListenersIfViewIsReady() {
        // Posting to the header view defers the check until after layout, when the enter
        // transition has had a chance to start. If it is playing, onTransitionEnd attaches the
        // listeners instead, so the list is not animated in mid-transition. A view already
        // replaced (a lesson picked in search opens its topics at once) gets no listeners.
        requireView().findViewById<TextView>(R.id.lessonFragmentHeaderTitleTV).post {
            if (view != null && !transitionListener.transitionPlaying) {
                log("No Transition, setting listener")
                setListeners()
            }
        }
    }

    /**
     * Observers already registered by the view lifecycle owner are dropped first. Both the post in
     * setListenersIfViewIsReady and onTransitionEnd can reach this method.
     */
    private fun setListeners() {
        with(viewModel.lessonsList) {
            if (hasActiveObservers())
                this.removeObservers(viewLifecycleOwner)
        }
        viewModel.lessonsList.observe(viewLifecycleOwner, lessonsListObserver)
    }

    private fun updateList(lessons: List<Lesson>) {
        adapter.submitList(lessons)
        // Replays the RecyclerView's layout animation on each new list.
        requireView().findViewById<RecyclerView>(R.id.lessonFragmentRecyclerView).scheduleLayoutAnimation()

        checkForLessonNotificationRequirement(lessons)
    }

    private fun initList() {
        with(requireView().findViewById<RecyclerView>(R.id.lessonFragmentRecyclerView)) {
            layoutManager = LinearLayoutManager(this@LessonsFragment.context, RecyclerView.VERTICAL, false)
            adapter = this@LessonsFragment.adapter
        }
    }

    /**
     * A missing argument or a value that is not a Course navigates back, leaving currentCourse
     * null so the later course-dependent steps do nothing.
     */
    private fun readCourseFromBundle() {
        getCourseFromBundle()?.let {
            if (it is Course)
                currentCourse = it
            else
                activity?.onBackPressed()
        } ?: activity?.onBackPressed()
    }

    private fun getCourseFromBundle() = arguments?.getSerializable(getString(R.string.intent_extra_courseDetail))

    private fun setCourseToView(course: Course) {
        viewModel.courseID = course.id
        requireView().findViewById<TextView>(R.id.lessonFragmentHeaderTitleTV).text = course.nameEn
        requireView().findViewById<TextView>(R.id.lessonFragmentSubHeaderTitleTV).text = course.nameAr

        // The transition name is built from the course id, so the header image is matched as the
        // shared element for this course.
        requireView().findViewById<ImageView>(R.id.lessonFragmentHeaderImageView).transitionName = context?.getString(R.string.transitionName, course.id)

        // The image is loaded as a 400 by 210 center crop. Both callbacks start the postponed
        // enter transition, so the screen is never left waiting, and a failed load shows the
        // placeholder instead.
        Picasso.get().load(course.thumbnail?.appendBaseContentURL())
                .resize(400, 210).centerCrop()
                .into(requireView().findViewById<ImageView>(R.id.lessonFragmentHeaderImageView), object : Callback {
                    override fun onSuccess() {
                        startPostponedEnterTransition()
                    }

                    override fun onError(e: Exception?) {
                        requireView().findViewById<ImageView>(R.id.lessonFragmentHeaderImageView)?.setImageResource(R.drawable.course_placeholder)
                        startPostponedEnterTransition()
                    }

                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held until the header image callback in setCourseToView starts it.
        postponeEnterTransition()
    }

    private fun checkForLessonNotificationRequirement(lessons: List<Lesson>) {
        if (lessons.assessmentAvailable() && !assessmentAlertAlreadyShown()) {
            showAssessmentAvailableAlert()
        }
    }


    private fun assessmentAlertAlreadyShown(): Boolean {
        // A null id is passed through when no course was read.
        return prefs.isAssessmentAlertShownForCourse(currentCourse?.id)
    }

    private fun showAssessmentAvailableAlert() {
        context?.let { AssessmentAvailableDialog.get(it).show() }
        // Marked as shown right after the dialog is requested, so later list updates for this
        // course skip it.
        prefs.assessmentAlertShownForCourse(currentCourse?.id)
    }

    private fun hidePreviousMessage() {
        lessonLockedMessage?.let {
            it.dismiss()
        }
    }

    private fun showLockedLessonMessage() {
        // Kept in a field so the next tap can dismiss it through hidePreviousMessage.
        lessonLockedMessage = view.displayToUser(getString(R.string.error_assessment_criteria_not_met))
    }

    private fun seePendingBundleMethods() {
        arguments?.let {
            // The flag is removed after it is read, so later resumes do not open the subscription
            // screen again.
            if (it.getBoolean(getString(R.string.intent_extra_openSubscriptionPage),false)){
                showSubscriptionScreen()
            }
            arguments?.remove(getString(R.string.intent_extra_openSubscriptionPage))
        }
    }

}

/**
 * True only when every Learn lesson is completed and the first Assessment in the list is
 * available. For example, two Learn lessons with one incomplete give false, and a list with no
 * Assessment gives false, including an empty list.
 */
fun List<Lesson>.assessmentAvailable(): Boolean {
    return if (this.allLearnLessonsAreCompleted()) {
        this
            .firstOrNull { it.type == LessonType.Assessment }
            ?.isAvailable()
            ?: false
    } else false
}

private fun List<Lesson>.allLearnLessonsAreCompleted(): Boolean = !this.notAllLearnLessonsAreCompleted()

/**
 * Only Learn lessons are checked, so a list with none of them counts as all completed.
 */
private fun List<Lesson>.notAllLearnLessonsAreCompleted(): Boolean {
    val learnLessons = this
        .filter { it.type == LessonType.Learn }

    return learnLessons.any { !it.isCompleted() }
}
