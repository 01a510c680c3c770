/*
 * Shows a connection error screen that can offer pull-to-refresh to retry, and closes itself once
 * the connection works. On creation it wires the back button, uses the error-code argument and
 * current connectivity to decide whether refresh is offered, then plays the error animation. A
 * refresh shows the loader and runs checkConnectivity on the IO dispatcher, storing the job in
 * backgroundWork. Success leaves the error screen; failure restores it after a pause. When refresh
 * is offered, a 15-second timer later disables it, but it first waits for any pending check to
 * finish.
 */
package com.norvofen.arabits.base.view

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.dashboard.view.DashboardActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ErrorFragment : BaseConnectivityFragment(R.layout.fragment_error) {
    private var bundle: Bundle? = null
    private var timer: CountDownTimer? = null
    /**
     * Set to false only in initErrorPage; showLoading reads it to keep the third message hidden
     * when refresh was never offered.
     */
    private var shouldAllowRefresh = true

    /**
     * Holds only the latest refresh check, since each new refresh replaces it, so disableRefresh
     * waits for the most recent one.
     */
    var backgroundWork: Deferred<Unit>? = null

    override fun viewCreated() {
        requireView().findViewById<ImageView>(R.id.errorFragmentBackBtn)
            ?.setOnClickListener { onBackPressed() }
        initErrorPage()
        // The work inside showError starts after its 500 ms delay, so the first screen settles
        // with the loader hidden and the messages shown according to shouldAllowRefresh.
        showError()
    }

    private fun initErrorPage() {
        // Error code 1020 while online: pull-to-refresh is not offered
        if (arguments?.get(getString(R.string.intent_extra_error_code)) == DetectConnection.CONNECTION_ERROR
            && DetectConnection.isInternetAvailable()
        ) {
            disableRefresh()
            shouldAllowRefresh = false
        } else {
            allowRefresh()
            startCountdown()
        }
    }

    private fun startCountdown() {
        // After 15000 ms (15 seconds) pull-to-refresh is switched off; the tick callback does
        // nothing. The timer is cancelled with the view and started again with a new one.
        timer = startTimer(15000L, {}, { disableRefresh() })
    }

    override fun onDestroyView() {
        timer?.cancel()
        super.onDestroyView()
    }

    private fun disableRefresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            // When no refresh has run, backgroundWork is null and there is no wait; otherwise the
            // spinner is not removed while a check is still running.
            backgroundWork?.await()
            withContext(Dispatchers.Main) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.errorFragmentRefreshLayout)
                    ?.setOnRefreshListener(null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.errorFragmentRefreshLayout)
                    ?.isEnabled = false
                requireView().findViewById<TextView>(R.id.errorFragmentMessage3)
                    ?.show(false)
            }
        }
    }

    private fun allowRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.errorFragmentRefreshLayout)
            ?.setOnRefreshListener {
                showLoading()
                // Stored so disableRefresh can wait for this check to finish before removing the
                // refresh control; cancelled with the view.
                backgroundWork = viewLifecycleOwner.lifecycleScope.async(Dispatchers.IO) {
                    checkConnectivity()
                }
            }
    }

    private suspend fun checkConnectivity() {
        // When no issue is found the error screen closes at once; otherwise the one-second delay
        // plus showError's 500 ms keeps the spinner up for about 1.5 seconds in all.
        if (!DetectConnection.internetConnectivityIssue()) {
            withContext(Dispatchers.Main) {
                exitError()
            }
        } else {
            delay(1000L)
            withContext(Dispatchers.Main) {
                showError()
            }
        }
    }

    private fun showError() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Half-second pause before the spinner stops and the error animation replays; it is
            // cancelled if the view is destroyed first.
            delay(500L)
            withContext(Dispatchers.Main) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.errorFragmentRefreshLayout)?.isRefreshing =
                    false
                requireView().findViewById<LottieAnimationView>(R.id.errorFragmentAnimation)
                    ?.playAnimation()
                showLoading(false)
            }
        }
    }

    /**
     * With show true, only the loader is visible; with show false, the loader is hidden and
     * messages 1 and 2 and the animation are shown, plus message 3 while shouldAllowRefresh holds.
     */
    private fun showLoading(show: Boolean = true) {
        requireView().findViewById<LottieAnimationView>(R.id.errorFragmentLoader)?.show(show)
        requireView().findViewById<TextView>(R.id.errorFragmentMessage1)?.show(!show)
        requireView().findViewById<TextView>(R.id.errorFragmentMessage2)?.show(!show)
        requireView().findViewById<TextView>(R.id.errorFragmentMessage3)
            ?.show(!show && shouldAllowRefresh)
        requireView().findViewById<LottieAnimationView>(R.id.errorFragmentAnimation)
            ?.show(!show)
    }

    private fun onBackPressed() {
        // Outside DashboardActivity the whole activity is finished; inside it only this fragment
        // is popped off the back stack.
        if (activity !is DashboardActivity) {
            exitActivity()
        } else {
            exitError()
        }
    }

    private fun exitActivity() {
        timer?.cancel()
        activity?.finish()
    }

    private fun exitError() {
        timer?.cancel()
        activity?.supportFragmentManager?.popBackStack()
        // If the arguments hold no next-step bundle, the exit ends after the pop.
        val bundle = arguments?.getBundle(getString(R.string.intent_extra_next_bit))
        // Only a pending step with error code 603 is resumed once the connection is back
        if (bundle != null && bundle.getInt("ErrorCode") == 603) {
            onInternetConnected(bundle)
        }
    }
}
