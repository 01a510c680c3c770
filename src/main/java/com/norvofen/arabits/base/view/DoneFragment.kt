package com.norvofen.arabits.base.view

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a title, a message and an icon, then after [timeOut] ms presses back [stepsBack] times.
 */
class DoneFragment() : BaseConnectivityFragment(R.layout.fragment_done) {

    // The values are kept in the arguments, so the system can re-create the screen after a
    // rotation or a process restore.
    constructor(titleTxt: String, messageTxt: String, timeOut: Long, iconIdResources: Int, stepsBack: Int) : this() {
        arguments = bundleOf(
            "titleTxt" to titleTxt,
            "messageTxt" to messageTxt,
            "timeOut" to timeOut,
            "iconIdResources" to iconIdResources,
            "stepsBack" to stepsBack
        )
    }

    val titleTxt get() = requireArguments().getString("titleTxt")
    val messageTxt get() = requireArguments().getString("messageTxt")
    val timeOut get() = requireArguments().getLong("timeOut")
    val iconIdResources get() = requireArguments().getInt("iconIdResources")
    val stepsBack get() = requireArguments().getInt("stepsBack")

    //*==== Lifecycle:
    override fun viewCreated() {
        view?.findViewById<TextView>(R.id.fragmentDoneHeaderTV)?.text = titleTxt
        view?.findViewById<TextView>(R.id.fragmentDoneMessageTV)?.text = messageTxt
        view?.findViewById<ImageView>(R.id.fragmentDoneIvIcon)?.setImageResource(iconIdResources)

        setTimeout()
    }

    //*==== Helper funs:
    private var timeOutCoroutine: Job? = null
    private fun setTimeout() {
        try {
           // The job runs on the main thread in the view's scope, so it is cancelled when this
           // screen's view is destroyed and starts again when the view is made again.
           timeOutCoroutine = viewLifecycleOwner.lifecycleScope.launch {
                // repeat calling nav-back a number of times equivalent to the number of steps back
                // we want to remove from the Nav-stack.
                delay(timeOut)
                // With stepsBack zero or negative the loop does not run and nothing is popped.
                for (i in 0 until stepsBack)
                    // activity is read when the delay ends.
                    activity?.onBackPressed()
            }
        } catch (e: Exception) {
            Log.d("TAG", "time Out Coroutine", e)
        }

    }

}
