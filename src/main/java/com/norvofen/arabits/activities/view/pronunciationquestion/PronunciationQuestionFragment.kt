/*
 * Runs a spoken-answer question: a helper shows the question, a recording comes back through
 * makeServiceCall, and the recording is sent to a repository before the next button is armed.
 * Tapping that button turns the returned score into pass or fail, stores the outcome on the option
 * and then shows a review dialog or moves forward. questionOption starts as the question's first
 * option and is replaced by each recorded option.
 */
package com.norvofen.arabits.activities.view.pronunciationquestion

import android.content.Context
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.network.pronounce.PronounceRepository
import com.norvofen.arabits.activities.util.PronunciationScoreCalculator
import com.norvofen.arabits.activities.util.getPronunciationPayload
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.activities.view.pronunciation.PronunciationHelper
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.displayToUser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class PronunciationQuestionFragment :
	BaseActivitiesFragment(R.layout.fragment_pronunciation_question),
	PronunciationHelper.PronunciationListener {

	private lateinit var helper: PronunciationQuestionHelper
	private lateinit var questionOption: QuestionOption
	private lateinit var answerReviewDialog: PronunciationQuestionAnswerReviewDialog

	/**
	 * Sent with every request, so scoring always uses Arabic.
	 */
	private val localeArabic = "ar"
	private val repo: PronounceRepository by inject()

	override fun updateQuestion() {
	}

	override fun onNextPressed() {
	}

	override fun onExitPressed() {
		onClosePressed()
	}

	override fun onResultReady(isCorrect: Boolean, result: Any?) {
		// Results of any other type are ignored, leaving the option unchanged.
		if (result !is PronunciationResult) return
		questionOption.payload = getPronunciationPayload(result)
		questionOption.isCorrect = isCorrect
		// When a review is shown, moving on waits for the dialog callback set in setFinalDialog;
		// otherwise the answer is recorded at once.
		if (shouldShowResult()) {
			setFinalDialog(currentQuestion, result)
			// This fragment's audio-state observers are removed before the review dialog opens.
			soundUtils.audioState.removeObservers(this)
			answerReviewDialog.show(isCorrect)
		} else {
			proceed()
		}
	}

	override fun makeServiceCall(file: File, option: QuestionOption) {
		// Remembered so proceed reports the option that was actually recorded.
		this.questionOption = option
		makeNetworkCall(file, option)
	}

	private fun setButtonWith(result: Success<PronunciationResult>) {
		val button = view!!.findViewById<ImageView>(R.id.activityPronounceQuestionFragmentNextBtn)
		button?.enableForwardButton(true) {
			// Pass or fail is decided only on tap, from the server's score.
			val isCorrect = PronunciationScoreCalculator.isPassed(result.data.score)
			setResult(isCorrect, result.data)
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		activity?.let {
			// The dialog exists only if an activity is attached here; onResultReady relies on it.
			answerReviewDialog = PronunciationQuestionAnswerReviewDialog(it, soundUtils)
		}
	}

	override fun onQuestionReceived(question: Question) {
		helper = PronunciationQuestionHelper(this, this, imageErrorCallback, soundUtils)
		helper.initListener()
		helper.setQuestion(question)
		// Throws if the question has no options.
		questionOption = question.options.first()
		if (shouldAutoPlayAudio()) helper.autoPlaySpeakerClick(question)
	}

	private fun setFinalDialog(question: Question, result: PronunciationResult? = null) {
		// With a null result, the dialog keeps whatever pronunciation result it already had.
		result?.let {
			answerReviewDialog.setPronunciationResult(it)
		}
		answerReviewDialog.prepareAnswerDialog(question) { proceed() }
	}

	private fun proceed() {
		// The answer is recorded before moving forward, so it is reported against the current
		// question.
		onQuestionAnswered(currentQuestion, questionOption)
		onForwardPressed()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// The helper is created in onQuestionReceived, so a question must have arrived before the
		// view is destroyed.
		helper.onDestroy()
	}

	private fun makeNetworkCall(file: File, option: QuestionOption) {
		// The request and server call run on the IO dispatcher; result handling switches back to
		// Main because it touches views. The scope is tied to the fragment's view, so the call is
		// cancelled when the view is destroyed and the callback never runs after it.
		viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
			// The option's pronunciation text, the locale and the recorded file go to the
			// repository together.
			val response = repo.predictAsync(option.pronunciationText,
				localeArabic, file)
			withContext(Dispatchers.Main) {
				when (response) {
					is Success -> setButtonWith(response)
					is ErrorResult -> {
						// On failure the next button is not armed, and an error message is shown
						// over the question holder.
						handleError(response)
						view!!.findViewById<ConstraintLayout>(R.id.questionHolder)
							.displayToUser(getString(R.string.error_message))
					}
				}
			}
		}
	}
}
