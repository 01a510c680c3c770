/*
 * Builds a Picasso callback that turns an image load failure into an app error. Success is
 * ignored; on failure the error goes to the host only if that host is a BaseActivity.
 */
package com.norvofen.arabits.activities.util

import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.view.BaseActivity
import com.squareup.picasso.Callback

class PictureLoadingFailureCallback {

    fun get(fragment: BaseActivitiesFragment): Callback {
        return object : Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception?) {
                // Read when the error fires, so a fragment no longer attached has no activity and
                // nothing is reported.
                val activity = fragment.activity
                if (activity is BaseActivity) {
                    activity.handleError(
                        ErrorResult<Unit>(
                            errorCode = DetectConnection.CONNECTION_ERROR,
                            errorMessage = "Error loading image"
                        )
                    )
                }
            }
        }
    }
}
