/*
 * Shows the topics of one lesson, taken from the fragment arguments, and routes a tapped topic to
 * the right dialog or screen. The lesson read in viewCreated sets currentLesson, the header and
 * the adapter. onResume then uses that lesson to ask the shared CourseViewModel for topics, whose
 * observer fills the list and may show a one-time revision prompt. Energy state reaches the view
 * through an observer that is attached in onResume and removed in onPause. Each tap goes through
 * the energy check in the adapter callback before activitySelected picks how to launch.
 */
package com.norvofen.arabits.dashboard.view.activity

import android.content.Intent
import android.view.View.GONE
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.FinalTestDialog
import com.norvofen.arabits.activities.PracticeTestDialog
import com.norvofen.arabits.base.BaseViewModel.BaseState
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.ArabitsSnackBar
import com.norvofen.arabits.base.view.EnergyBar
import com.norvofen.arabits.base.view.energybar.EnergyConsumedDialog
import com.norvofen.arabits.dashboard.CourseViewModel
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Topic
import com.norvofen.arabits.dashboard.model.activity.TopicsListResponse
import com.norvofen.arabits.dashboard.utils.PromptPendingInterruptedAssessmentUtil
import com.norvofen.arabits.dashboard.utils.PromptRevisionCheckUtil
import com.norvofen.arabits.dashboard.view.BaseDashboardFragment
import com.norvofen.arabits.dashboard.view.lessons.isAssessment
import com.norvofen.arabits.dashboard.view.lessons.isLearnAssessment
import com.norvofen.arabits.subscription.view.SubscribeActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ActivitiesFragment : BaseDashboardFragment(R.layout.fragment_activities) {
    private val pendingInterruptedAssessmentUtil: PromptPendingInterruptedAssessmentUtil by inject()
    internal val viewModel by sharedViewModel<CourseViewModel>()
    private val prefs: Prefs by inject()
    private val revisionCheckUtil by lazy { PromptRevisionCheckUtil(prefs) }
    private var snackbar: ArabitsSnackBar? = null
    /**
     * Set only in setViewFromBundle; it stays null when the arguments hold no Lesson, and then
     * loadActivities fetches nothing.
     */
    private var currentLesson: Lesson? = null
    private lateinit var topicsAdapter: TopicsAdapter

    override fun viewCreated() {
        setViewFromBundle()
        requireView().findViewById<ImageView>(R.id.activityFragmentHeaderBackButton).setOnClickListener {
            activity?.onBackPressed()
        }
        viewModel.topicsList.observe(this, activityListObserver)
        viewModel.state.observe(viewLifecycleOwner, loadingObserver)
    }

    /**
     * Runs after viewCreated, so currentLesson is already set from the arguments when topics are
     * fetched here on each resume.
     */
    override fun onResume() {
        super.onResume()
        loadActivities()
        // Pairs with removeObserver in onPause so that repeated resumes never attach the same
        // observer twice.
        viewModel.energyBarMangerValue.observe(this, energyBarMangerObserver)
    }

    override fun onPause() {
        super.onPause()
        viewModel.energyBarMangerValue.removeObserver(energyBarMangerObserver)
    }

    /**
     * Stores the latest value in the view model before drawing, because loadEnergyBar reads the
     * progress back from viewModel.energyBarManger and not from its parameter.
     */
    private val energyBarMangerObserver = Observer<EnergyBarManger> {
        viewModel.energyBarManger = it
        loadEnergyBar(it)
    }

    // Shows the energy bar when enabled, otherwise hides the lesson buttons in both motion states
    fun loadEnergyBar(energyBarManger: EnergyBarManger) {


        if (energyBarManger.isEnabled()) {
            requireView().findViewById<EnergyBar>(R.id.EnergyBar).show(visible = true)

            // Changing the ConstraintSet rather than the view keeps the hidden state when
            // MotionLayout moves between the expanded and collapsed states.
            requireView().findViewById<MotionLayout>(R.id.activityFragmentMotionLayout)
                .getConstraintSet(R.id.collapsed)
                .setVisibility(R.id.iconImage, GONE)

            requireView().findViewById<EnergyBar>(R.id.EnergyBar)
                .setProgress(viewModel.energyBarManger)
        } else {
            requireView().findViewById<MotionLayout>(R.id.activityFragmentMotionLayout)
                .getConstraintSet(R.id.expanded)
                .setVisibility(R.id.lessonButtonGroup, GONE)
            requireView().findViewById<MotionLayout>(R.id.activityFragmentMotionLayout)
                .getConstraintSet(R.id.collapsed)
                .setVisibility(R.id.lessonButtonGroup, GONE)
        }


    }

    private val activityListObserver = Observer<TopicsListResponse> {
        updateList(it.topics)
        checkForPrompt(it.topics)
    }

    /**
     * Any argument that is not a Lesson, including a missing one, closes the screen through back
     * navigation instead of showing an empty list.
     */
    private fun setViewFromBundle() {
        getLessonFromBundle().apply {
            if (this is Lesson) {
                currentLesson = this
                pendingInterruptedAssessmentUtil.setLastOpenedLesson(this)
                setLessonToView(this)
                initList(this)
            } else {
                activity?.onBackPressed()
            }
        }
    }

    private fun loadActivities() {
        currentLesson?.let { lesson ->
            if (viewModel.courseID == "") {
                viewModel.courseID = lesson.course?.id.toString()
            }
            viewModel.fetchTopics(lessonID = lesson.id)

        }
    }

    private fun getLessonFromBundle() =
        arguments?.getSerializable(getString(R.string.intent_extra_lessonDetail))

    /**
     * Only Loading, Success and Error change the loader; every other state leaves it as it is.
     */
    private val loadingObserver = Observer<BaseState> {
        when (it) {
            BaseState.Loading -> showLoader()
            BaseState.Success, BaseState.Error -> showLoader(false)
            else -> {}
        }
    }

    private fun setLessonToView(lesson: Lesson) {
        requireView().findViewById<TextView>(R.id.activityFragmentHeaderTitleTV).run {
            text = lesson.subText.splitToTwoLines()
        }
        requireView().findViewById<TextView>(R.id.activityFragmentSubHeaderTitleTV).run {
            text = lesson.name
        }
    }

    private fun initList(lesson: Lesson) {
        // The callback closes over the lesson passed in, so its type check uses the lesson from
        // the arguments.
        topicsAdapter = TopicsAdapter(lessonDescription = lesson.description,
            activitySelectedAction = {
                // Outside assessments, running out of energy offers a subscription instead of the activity
                if (lesson.type!=LessonType.Assessment && viewModel.energyBarManger.isZeroEnergy()) {
                    activity?.apply {
                        EnergyConsumedDialog(this,
                            viewModel.energyBarManger) {
                            this@ActivitiesFragment.startActivity(Intent(this, SubscribeActivity::class.java))
                        }.show()
                    }
                    // Leaves only this lambda, so activitySelected is skipped after the energy
                    // dialog is shown.
                    return@TopicsAdapter
                }
                activitySelected(it)
            })
        requireView().findViewById<RecyclerView>(R.id.activityFragmentRecyclerView).run {
            layoutManager = LinearLayoutManager(this@ActivitiesFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = topicsAdapter
        }
    }

    /**
     * The branches are tried in order. A locked topic only shows a message, even inside an
     * assessment lesson. Topics in an assessment lesson skip the practice and final test dialogs
     * and open at once.
     */
    internal fun activitySelected(topic: Topic) {
        when {
            topic.isLocked() -> {
                view.displayToUser(
                    getString(R.string.locked_activity_message)
                )
            }
            topic.isAnAttemptedAssessment() ->
                onAttemptedAssessmentSelected(
                    viewModel.getActivityAddressList(topic),
                    currentLesson?.isLearnAssessment() ?: true
                )
            currentLesson?.isAssessment() == true -> {
                launchActivity(topic)
            }
            topic.test?.testType == Test.TestType.Practice -> {
                context?.let {
                    PracticeTestDialog(it,
                        getString(R.string.practice_now),
                        getString(R.string.practice_now_message)) {
                        launchActivity(topic)
                    }.show()
                }
            }
            // Elvis binds tighter than ==, so this compares the test type, or null when there is
            // no test, with Final.
            topic.test?.testType ?: null == Test.TestType.Final -> {
                context?.let {
                    FinalTestDialog(it) {
                        launchActivity(topic)
                    }.show()
                }
            }
            else -> launchActivity(topic)
        }

    }

    private fun showMessageAndLaunch(topic: Topic) {
        if (snackbar?.isShownOrQueued == true) return
        snackbar = view.displayToUser(getString(R.string.previous_failed_Activity_message)) {
            launchActivity(topic)
        }
    }

    private fun launchActivity(topic: Topic) {
        onActivitySelected(viewModel.getActivityAddressList(topic))
    }

    private fun updateList(topics: List<Topic>) {
        val formattedList = topics.formatListForAdapter()
        // The list is formatted for revision only for revision lessons; other lesson types are
        // shown as formatted above.
        if (isRevision()) {
            formattedList.formatListForRevision()
        }

        topicsAdapter.submitList(formattedList)
        // Replays the layout animation each time a new list arrives.
        requireView().findViewById<RecyclerView>(R.id.activityFragmentRecyclerView)
            .scheduleLayoutAnimation()
    }


    /**
     * Prompts at most once across visits, because the flag is kept through Prefs. It fires only
     * for a revision lesson whose topics all count as finished while the view model reports the
     * last assessment as available. Example: a revision lesson with one failed topic and one
     * completed topic shows the message once, and later visits to the screen stay silent.
     */
    private fun checkForPrompt(topics: List<Topic>) {
        if (isRevision()) {
            if (topics.allCompleted() && lastAssessmentAvailable()) {
                if (!revisionCheckUtil.isRevisionCompleteMessageShownAlready()) {
                    showRevisionCompletedPrompt()
                    // Recorded right after the message is shown, so a later topics update cannot
                    // show it again.
                    revisionCheckUtil.revisionCompleteMessageShown()
                }
            }
        }
    }

    private fun lastAssessmentAvailable() = viewModel.isLastAssessmentAvailable()

    private fun showRevisionCompletedPrompt() {
        view.displayToUser(getString(R.string.revision_complete_message))
    }

    private fun isRevision() = currentLesson?.type == LessonType.Revision
}

// Status 10 and 9 count as finished.
private fun Topic.isUnfinished(): Boolean {
    // A topic with any other status counts as unfinished, so a single such topic makes
    // allCompleted false.
    return !(getStatus() == Test.STATUS_COMPLETED
            || getStatus() == Test.STATUS_FAILED)
}

/**
 * An empty list gives true, since all finds no element that fails the check.
 */
fun List<Topic>.allCompleted(): Boolean {
    return all { !it.isUnfinished() }
}
