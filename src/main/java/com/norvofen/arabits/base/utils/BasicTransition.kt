/*
 * A transition that animates a view's bounds, transform and image matrix at the same time rather
 * than one after another.
 */
package com.norvofen.arabits.base.utils

import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.TransitionSet

class BasicTransition: TransitionSet() {
   init {
      ordering = ORDERING_TOGETHER
      addTransition(ChangeBounds())
         .addTransition(ChangeTransform())
         .addTransition(ChangeImageTransform())
   }
}
