/*
 * Shows a short tutorial over the listening list. setQuickTip fills a sample row with an option's
 * texts and raises the highlighted view above the overlay. showTip toggles the overlay, row,
 * texts, hand and arrow together. When showing, it starts a hand-tap animation whose finish
 * callback hides everything two seconds later. The animator set and the job that parents the
 * delayed hide are the shared state, and onDestroy cancels both.
 */
package com.norvofen.arabits.activities.view.listening

import android.animation.AnimatorSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.view.vocabulary.animateIconClick
import com.norvofen.arabits.base.utils.show
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListeningQuickTipHelper(rootView: View) {
  private val arrow = rootView.findViewById<View>(R.id.activityListeningQuickTipArrow)
  private val text1 = rootView.findViewById<View>(R.id.activityListeningQuickTipText1)
  private val text2 = rootView.findViewById<View>(R.id.activityListeningQuickTipText2)
  private val hand = rootView.findViewById<View>(R.id.activityListeningQuickTipHand)
  private val item = rootView.findViewById<View>(R.id.activityListeningQuickTipItem)
  private val overlay = rootView.findViewById<View>(R.id.activityListeningQuickTipOverlay)
  /**
   * Set only by animateHand, so stopAnimations checks isInitialized first; without that, stopping
   * before any showTip(true) would throw UninitializedPropertyAccessException.
   */
  private lateinit var animation: AnimatorSet

  /**
   * Parent of every delayed-hide coroutine, so one cancel on it drops any hide still waiting.
   */
  private var onFinishedJob: CompletableJob = Job()

  fun setQuickTip(highlightedView: View, option: ListeningOption) {
    highlightedView.elevation = 10f
    highlightedView.requestLayout()

    val location = IntArray(2)
    highlightedView.getLocationInWindow(location)

    // Both specs 0 mean MeasureSpec.UNSPECIFIED, so the view reports its wanted size; the result
    // is only logged.
    highlightedView.measure(0, 0)
    Log.d("HELPER", "Measured width: ${highlightedView.measuredWidth}, measuredHeight: ${highlightedView.measuredHeight}")
    Log.d("HELPER", "Measured X: ${highlightedView.x}, Measured Y: ${highlightedView.y}")
    ViewCompat.setElevation(highlightedView, 10f)


    item.findViewById<TextView>(R.id.activityListeningListItemMainTV).text = option.mainText
    item.findViewById<TextView>(R.id.activityListeningListItemSubTV).text = option.subText

    // The sample row shows no speaker icon.
    item.findViewById<View>(R.id.activityListeningListItemSpeakerIcon).show(false)
  }

  fun showTip(show: Boolean = true) {
    overlay.show(show)
    item.show(show)
    text1.show(show)
    text2.show(show)
    hand.show(show)
    arrow.show(show)
    if(show){
      animateHand {
        // Hide the tip two seconds after the hand animation has finished
        CoroutineScope(Dispatchers.IO + onFinishedJob).launch {
          delay(2000)
          withContext(Dispatchers.Main){
            // Passing false skips the animation branch, so hiding never schedules another hide.
            showTip(false)
            stopAnimations()
          }
        }
      }
    }
  }


  /**
   * Does nothing when no animation has been created yet.
   */
  internal fun stopAnimations() {
    if (::animation.isInitialized) {
      animation.cancel()
      animation.removeAllListeners()
    }
  }

  private fun animateHand(onFinished: () -> Unit) {
    // Replaces the stored set without cancelling the earlier one.
    animation = animateIconClick(hand, item, onFinished )
  }

  fun onDestroy(){
    stopAnimations()
    onFinishedJob.cancelChildren()
    // Cancelling stops a pending delay, so views aren't hidden after the screen has gone; the
    // string is only the cancellation message.
    onFinishedJob.cancel("Fragment was exited")
  }
}
