package com.norvofen.arabits.dashboard.view.activity

import com.norvofen.arabits.dashboard.model.activity.Topic

// Status 10 and 9 count as finished.
private fun Topic.isUnfinished(): Boolean {
    return !(getStatus() == 10
            || getStatus() == 9)
}

/**
 * True for an empty list; a topic with no practice and no test counts as unfinished.
 */
fun List<Topic>.allCompleted(): Boolean {
    return all { !it.isUnfinished() }
}
