/*
 * Reinforcement variant of the activities screen: it flags the view model, then hides the close
 * button once the parent has set up the layout.
 */
package com.norvofen.arabits.activities.view

import android.os.Bundle
import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.ActivitiesActivity
import com.norvofen.arabits.base.utils.show

class ReinforcementActivity : ActivitiesActivity() {


    override var isReinforcement = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the parent's setup already sees the flag.
        viewModel.isReinforcement = true
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.activitiesCloseBtn).show(false)
    }

}
