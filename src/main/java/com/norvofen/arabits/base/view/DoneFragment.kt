package com.norvofen.arabits.base.view

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.norvofen.arabits.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a title, a message and an icon, then after [timeOut] ms presses back [stepsBack] times.
 */
class DoneFragment(
    val titleTxt: String,
    val messageTxt: String,
    val timeOut: Long,
    val iconIdResources: Int,
    val stepsBack: Int
) : BaseConnectivityFragment(R.layout.fragment_done) {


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
           // The job is launched in GlobalScope, so it is not cancelled when this fragment is
           // destroyed and still presses back after timeOut ms.
           timeOutCoroutine = GlobalScope.launch {
                // repeat calling nav-back a number of times equivalent to the number of steps back
                // we want to remove from the Nav-stack.
                delay(timeOut)
                // With stepsBack zero or negative the loop does not run and nothing is popped.
                for (i in 0 until stepsBack)
                    // activity is read when the delay ends; if the fragment is detached by then it
                    // is null and no back press happens.
                    activity?.onBackPressed()
            }
        } catch (e: Exception) {
            Log.d("TAG", "time Out Coroutine", e)
        }

    }

}
