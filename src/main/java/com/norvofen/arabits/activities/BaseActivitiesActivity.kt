/*
 * Picks the fragment that shows each question type and gives subclasses helpers for the loading
 * animation, the header's progress cells, the energy bar and the results page. The activity is
 * itself the ActivitiesListener of the fragments it hosts. The question callbacks are empty here,
 * so a subclass overrides only the ones it needs, while a close press finishes the screen. Results
 * pages go into the main container through transactFragment, and each gets this activity as its
 * listener, so the pages report back through the same callbacks as the question fragments.
 */
package com.norvofen.arabits.activities

import android.os.Bundle
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.util.ProgressBarHelper
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.conversation.ConversationLearningFragment
import com.norvofen.arabits.activities.view.conversationpractice.ConversationPracticeFragment
import com.norvofen.arabits.activities.view.dnd.DNDFragment
import com.norvofen.arabits.activities.view.fillintheblanks.FillInTheBlanksFragment
import com.norvofen.arabits.activities.view.guidedconversation.GuidedConversationLearningFragment
import com.norvofen.arabits.activities.view.listening.ListeningFragment
import com.norvofen.arabits.activities.view.mcq.MCQFragment
import com.norvofen.arabits.activities.view.newrerrange.ArrangeFragment
import com.norvofen.arabits.activities.view.paragraphlearning.ParagraphLearningFragment
import com.norvofen.arabits.activities.view.paragraphquestion.ParagraphQuestionFragment
import com.norvofen.arabits.activities.view.pronunciation.PronunciationFragment
import com.norvofen.arabits.activities.view.pronunciationquestion.PronunciationQuestionFragment
import com.norvofen.arabits.activities.view.results.BaseResultFragment
import com.norvofen.arabits.activities.view.vocabulary.VocabularyFragment
import com.norvofen.arabits.activities.view.writing.WritingFragment
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.base.view.EnergyBar
import com.norvofen.arabits.dashboard.model.activity.ActivityType

/**
 * Screen that hosts question fragments, one at a time, under a header with the close button, the
 * progress cells and the energy bar; also the host of the results pages.
 */
abstract class BaseActivitiesActivity : BaseActivity(R.layout.activity_activities),
    BaseActivitiesFragment.ActivitiesListener {

    /**
     * The fragment that shows a question of the given type.
     */
    fun getSuitableFragmentFor(type: ActivityType): BaseActivitiesFragment = when (type) {
        // Each call returns a new fragment instance. Several types share one fragment class, and
        // the type itself is not handed to the fragment here. For example, MCQ, Compare and
        // Understand all get a plain MCQFragment.
        ActivityType.Listen, ActivityType.ListenAll -> ListeningFragment()
        ActivityType.Writing -> WritingFragment()
        ActivityType.MCQ, ActivityType.Compare, ActivityType.Understand -> MCQFragment()
        ActivityType.Pronunciation, ActivityType.ListenPronounce -> PronunciationFragment()
        ActivityType.PronunciationQuestion -> PronunciationQuestionFragment()
        ActivityType.Dragdrop4x1, ActivityType.Dragdrop4x4 -> DNDFragment()
        ActivityType.Rearrange, ActivityType.RearrangeWords, ActivityType.RearrangeLetters,
        ActivityType.Order -> ArrangeFragment()
        ActivityType.FillInTheBlanks -> FillInTheBlanksFragment()
        ActivityType.Paragraph -> ParagraphLearningFragment()
        ActivityType.ParagraphQuestion -> ParagraphQuestionFragment()
        ActivityType.Conversation -> ConversationLearningFragment()
        ActivityType.ConversationQuestion -> ConversationPracticeFragment()
        ActivityType.GuidedConversation -> GuidedConversationLearningFragment()
        // Unknown falls back to the vocabulary screen, so a type without its own fragment still
        // opens something. Because this when is used as a value and has no else branch, adding a
        // value to ActivityType stops this function from compiling until the value is mapped.
        ActivityType.Learn, ActivityType.Cards, ActivityType.Memorize, ActivityType.Unknown -> VocabularyFragment()
    }

    /**
     * show(false) sets the loader to GONE. The animation is cancelled at the same time, so it does
     * not keep running while the loader is hidden. With no argument the loader is shown and
     * played.
     */
    fun showLoading(show: Boolean = true) {
        findViewById<LottieAnimationView>(R.id.activitiesActivityLoader).apply {
            show(show)
            if (show) playAnimation() else cancelAnimation()
        }
    }

    /**
     * Draws one header cell per question of the round, the solved ones filled.
     */
    fun updateProgress(questionType: ActivityType, solved: Int, total: Int) {
        // A new ProgressBarHelper is built over the header's LinearLayout on every call. Nothing
        // carries over between calls except what the helper leaves in that layout.
        ProgressBarHelper(findViewById<LinearLayout>(R.id.activitiesProgressBarLL))
            .updateProgress(solved, total, questionType)
    }

    /**
     * Shows the results page of a test with this bundle (score, total, skills, test type) as its
     * arguments: the white page for a learning assessment, else the course assessment page.
     */
    protected fun Bundle.showPracticeTestResult(isLearnAssessment: Boolean) {
        // The receiver bundle becomes the fragment's arguments through the third argument of
        // transactFragment below. isLearnAssessment picks which results fragment is built.
        val fragment = BaseResultFragment.getNewResultsFragmentInstance(isLearnAssessment)
        // Set before the transaction so the results page can reach this activity's callbacks, such
        // as onClosePressed, as soon as it is shown.
        fragment.setListener(this@BaseActivitiesActivity)
        transactFragment(fragment, R.id.activitiesActivityMainContainer, this, true, false)
    }

    /**
     * The colour mode is applied even when the bar is being hidden, so the bar already has the
     * right look when it is shown again.
     */
    open fun energyBarShow(show: Boolean, isDark: Boolean) {
        findViewById<EnergyBar>(R.id.EnergyBar).apply {
            show(show)
            setDark(isDark)
        }
    }

    /**
     * These callbacks do nothing by default. Subclasses that track answers or advance questions
     * override them.
     */
    override fun onQuestionStarted() {}

    override fun onQuestionFinished() {}

    override fun onQuestionAnswered(question: Question, answers: List<QuestionOption>) {}

    override fun onForwardPressed() {}

    /**
     * Leaves the bit.
     */
    override fun onClosePressed() {
        // finish() makes isFinishing true. CourseAssessmentActivity.onPause checks that flag to
        // remember an assessment that was left unfinished.
        finish()
    }
}
