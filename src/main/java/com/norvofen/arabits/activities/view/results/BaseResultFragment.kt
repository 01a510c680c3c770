/*
 * Shows the outcome of a test as a fraction score, a grade of 1 to 5 stars, two circular progress
 * rings, a list of skills and buttons to go on. viewCreated runs the whole setup once. It first
 * applies the subclass's background, text colors and next-button image. It then reads the total
 * and correct counts, the skills and the test type from the fragment arguments into fields that
 * setTitle, setScore, setStar and setCircularView read afterwards. Subclasses supply the look and
 * the next-button behavior through the abstract hooks, and the companion factory picks one of the
 * two subclasses by a flag. Each exit finishes the host activity with RESULT_OK, and boolean
 * intent extras tell the caller what comes next.
 */
package com.norvofen.arabits.activities.view.results

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.PracticeTestDialog
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.result.Skill
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.pronunciation.customview.CircularProgressIndicator
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.activity.Test
import com.norvofen.arabits.dashboard.model.activity.Test.TestType

abstract class BaseResultFragment : BaseActivitiesFragment(R.layout.fragment_assessment_result) {

    //region views and variables

    private val skillsAdapter by lazy {
        // Built on first access, which happens only in initSkillAdapter, so a page with no skills
        // list never creates it; the item layout comes from the subclass hook.
        ResultSkillsAdapter(getSkillsContainerLayoutID())
    }

    /**
     * Both counts stay 0 until viewCreated reads them, and they feed the score text, the
     * percentage and the progress rings.
     */
    private var totalQuestion = 0
    private var correctAnswer = 0

    private var testType: TestType? = null
    //endregion views end variables

    //region Factory Methods
    companion object {
        /**
         * true gives the white activity page, false the course page.
         */
        fun getNewResultsFragmentInstance(shouldShowWhiteResultsPage: Boolean): BaseResultFragment {
            return if(shouldShowWhiteResultsPage) {
                ActivityAssessmentResultFragment()
            } else {
                CourseAssessmentResultFragment()
            }
        }
    }
    //endregion Factory Methods

    //region init components methods
    override fun viewCreated() {
        super.viewCreated()

        setBackground()
        setTextColors()
        setNextButton()

        // The total and correct counts must be set before setScore and setStar run, since both
        // read them. A missing key reads as 0.
        totalQuestion = arguments!!.getInt((getString(R.string.extra_intent_total_questions)))
        correctAnswer = arguments!!.getInt(getString(R.string.extra_intent_correct_answers))
        val testTypeSerializable = arguments?.getSerializable(getString((R.string.key_test_type)))
        val skills = arguments?.getSerializable(getString(R.string.extra_intent_skills))

        // A missing or wrongly typed value fails these type checks, so the skills list setup or
        // the practice-button setup is skipped.
        if (skills is List<*>) {
            // Only the outer List type is checked before this cast, so the elements are assumed to
            // be Skill.
            initSkillAdapter(skills as List<Skill>)
        }

        if (testTypeSerializable is TestType) {
            testType = testTypeSerializable
            if (testType == TestType.Practice) {
                setViewsOnPracticeTest()
            } else {
                // Non-practice types still go through the setup with false, so the practice-again
                // button is explicitly hidden for them.
                setViewsOnPracticeTest(false)
            }
        }
        setTitle()

        // The click is delegated to the subclass, so each page decides what next does.
        requireView().findViewById<ImageView>(R.id.activityAssessmentFragmentNextBtn)?.setOnClickListener {
            onNextButtonPressed()
        }
        // These must follow the count assignments above; setStar also calls setCircularView, so
        // the rings are drawn from the same counts.
        setScore()
        setStar()
        setViewQuestionsButton()
    }

    /**
     * The click listener is attached even when show is false; it opens a PracticeTestDialog whose
     * trailing callback calls practiceAgain.
     */
    private fun setViewsOnPracticeTest(show: Boolean = true) {
        // The practice-again button is shown only for practice tests
        requireView().findViewById<TextView>(R.id.assessmentResultViewPracticeAgain)?.show(show)
        requireView().findViewById<TextView>(R.id.assessmentResultViewPracticeAgain)?.setOnClickListener {
            context?.let {
                val dialog = PracticeTestDialog(
                    context = it,
                    title = getString(R.string.practice_again),
                    message = getString(R.string.practice_again_message)
                ) { practiceAgain() }
                dialog.show()
            }
        }
    }

    private fun setNextButton() {
        requireView().findViewById<ImageView>(R.id.activityAssessmentFragmentNextBtn)
            .setImageResource(getNextButtonImageRes())
    }

    private fun setTextColors() {
        val textColor = getTextColor()
        requireView().findViewById<TextView>(R.id.assessmentScoreTv).setTextColor(textColor)
        requireView().findViewById<TextView>(R.id.assessmentScoreLabelTv).setTextColor(textColor)
        requireView().findViewById<TextView>(R.id.assessmentResultStarTv).setTextColor(textColor)
        requireView().findViewById<TextView>(R.id.activityResultFragmentSkillsTV).setTextColor(textColor)

    }

    private fun setBackground() {
        requireView().findViewById<ImageView>(R.id.activityMCQBackgroundIV).setImageResource(getBackgroundID())
    }

    private fun setTitle() {
        // A null testType also lands in the final-test branch.
        if (testType == Test.TestType.Practice) {
            requireView().findViewById<TextView>(R.id.activityListeningFragmentTitleTV).text =
                getString(R.string.message_practice_test)
        } else {
            requireView().findViewById<TextView>(R.id.activityListeningFragmentTitleTV).text =
                getString(R.string.message_final_test)
        }
        // The title text comes from the test type, not from getResultsPageTitle; only the color is
        // taken from the subclass.
        requireView().findViewById<TextView>(R.id.activityListeningFragmentTitleTV)
            .setTextColor(getResultsPageTitleColor())
    }

    private fun initSkillAdapter(skillsList: List<Skill>) {
        // An empty list only hides the skills heading; the RecyclerView is still set up and
        // receives the empty list.
        if(skillsList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.activityResultFragmentSkillsTV).show(false)
        }

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.activityResultFragmentSkillsRV)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.activityResultFragmentSkillsRV)?.adapter = skillsAdapter
        skillsAdapter.submitList(skillsList)
        // Disabling nested scrolling keeps the RecyclerView from taking part in nested scrolling
        // with its parent.
        ViewCompat.setNestedScrollingEnabled(
            requireView().findViewById<RecyclerView>(R.id.activityResultFragmentSkillsRV),
            false
        )
    }

    private fun setCircularView() {
        // Both rings use totalQuestion as the maximum and correctAnswer as the current value, so
        // for 7 of 10 each shows 7 out of 10; the maximum is set before the progress on each ring.
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore).setMaxProgress(totalQuestion)
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
            ?.setAnimationEnabled(true)
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
            ?.setCurrentProgress(correctAnswer)
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars).setMaxProgress(totalQuestion)
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
            ?.setAnimationEnabled(true)
        requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
            ?.setCurrentProgress(correctAnswer)
    }

    private fun setStar() {
        // Maps the percentage to stars: 90 and up gives 5, 75 to under 90 gives 4, 60 to under 75
        // gives 3, 40 to under 60 gives 2, and anything lower, including 0 for an empty test,
        // gives 1. For 7 of 10 the percentage is 70, giving 3 stars. The top three grades paint
        // both rings with one color value and the two lowest with another, and every branch then
        // calls setCircularView.
        val percentage = getPercentage()
        when {
            percentage >= 90 -> {
                requireView().findViewById<TextView>(R.id.assessmentResultStarTv)?.text = "5"
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
                    .setProgressColor(Color.parseColor("#33E57E"))
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
                    .setProgressColor(Color.parseColor("#33E57E"))
                setCircularView()
            }
            percentage >= 75 && percentage < 90 -> {
                requireView().findViewById<TextView>(R.id.assessmentResultStarTv)?.text = "4"
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
                    .setProgressColor(Color.parseColor("#33E57E"))
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
                    .setProgressColor(Color.parseColor("#33E57E"))
                setCircularView()
            }
            percentage >= 60 && percentage < 75 -> {
                requireView().findViewById<TextView>(R.id.assessmentResultStarTv)?.text = "3"
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
                    .setProgressColor(Color.parseColor("#33E57E"))
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
                    .setProgressColor(Color.parseColor("#33E57E"))
                setCircularView()
            }
            percentage >= 40 && percentage < 60 -> {
                requireView().findViewById<TextView>(R.id.assessmentResultStarTv)?.text = "2"
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
                    .setProgressColor(Color.parseColor("#FF7676"))
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
                    .setProgressColor(Color.parseColor("#FF7676"))
                setCircularView()
            }
            else -> {
                requireView().findViewById<TextView>(R.id.assessmentResultStarTv)?.text = "1"
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentScore)
                    .setProgressColor(Color.parseColor("#FF7676"))
                requireView().findViewById<CircularProgressIndicator>(R.id.assessmentFragmentStars)
                    .setProgressColor(Color.parseColor("#FF7676"))
                setCircularView()
            }
        }
    }

    private fun getPercentage(): Float {
        // If either count is 0 the result is 0f, which also avoids dividing by zero; otherwise 3
        // of 4 gives 75.0.
        return if (correctAnswer != 0 && totalQuestion != 0)
            (correctAnswer.toFloat() / totalQuestion.toFloat()) * 100
        else
            0f
    }

    /**
     * Shows the score as "correct/total"
     */
    private fun setScore() {
        requireView().findViewById<TextView>(R.id.assessmentScoreTv)?.text = "$correctAnswer/$totalQuestion"
    }

    /**
     * Finishes the activity with a result asking to return to the lessons screen
     */
    protected fun returnToLessonsScreen() {
        val resultIntent = Intent()
        // Protected so subclasses can call it, as the activity page's dialog does for its Next
        // choice.
        resultIntent.putExtra(getString(R.string.intent_extra_lessons), true)
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    /**
     * Finishes the activity with a result asking to take the practice test again
     */
    protected fun practiceAgain() {
        val resultIntent = Intent()
        // Reached from the practice-again dialog; the extra marks this RESULT_OK as a request to
        // take the practice test again.
        resultIntent.putExtra(getString(R.string.intent_extra_practice_again), true)
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()

    }

    /**
     * Both question callbacks from BaseActivitiesFragment are no-ops on the results page.
     */
    override fun onResultReady(correct: Boolean, payload: Any?) {
    }

    override fun onQuestionReceived(question: Question) {

    }

    private fun setViewQuestionsButton() {
        val activityRef = activity
        // The button is set up only when the host is a ResultsActivity; under any other host it
        // keeps its layout visibility and gets no listener.
        if (activityRef is ResultsActivity) {
            requireView().findViewById<TextView>(R.id.assessmentResultViewQuestionsBtn)
                .show(shouldShowQuestionsHistory())
            requireView().findViewById<TextView>(R.id.assessmentResultViewQuestionsBtn)
                .setOnClickListener { activityRef.loadQuestions() }
        }
    }

    /**
     * Passing needs strictly more than 60 percent, while setStar's 3-star band starts at 60; 3 of
     * 4 (75) passes and 1 of 2 (50) does not.
     */
    protected fun isPassed() = getPercentage() > 60

    //region abstract methods

    /**
     * this method will return the background image's resource ID
     * to be set based on which page to show
     */
    abstract fun getBackgroundID(): Int

    /**
     * this method will return the text color to be used for each page
     */
    abstract fun getTextColor(): Int

    /**
     * return the string to be shown as the page's title
     */
    abstract fun getResultsPageTitle(): String

    /**
     * @return the title color
     */
    abstract fun getResultsPageTitleColor(): Int

    /**
     * @return the next button image resource
     */
    abstract fun getNextButtonImageRes(): Int

    /**
     * this method will be called when clicking
     * on the next button to allow for different functionality
     */
    abstract  fun onNextButtonPressed()

    /**
     * The layout resource handed to ResultSkillsAdapter when the lazy adapter is first built.
     */
    abstract fun getSkillsContainerLayoutID(): Int

    /**
     * To determine if the View Questions button should be visible or not
     */
    abstract fun shouldShowQuestionsHistory(): Boolean

    //endregion abstract methods
}
