/*
 * Base for AlertDialog wrappers. A subclass supplies the layout and its listeners. show() builds
 * the dialog once, with a transparent window background and an optional window animation. It then
 * lets the subclass fill in texts and wire listeners.
 */
package com.norvofen.arabits.base.utils

import android.animation.AnimatorSet
import android.app.AlertDialog
import android.content.Context
import com.norvofen.arabits.R

abstract class BaseDialog(context: Context, layoutRes: Int) {

   open var cancelable: Boolean = true
   open var animate: Boolean = true

   /**
    * Lazy, so cancelable is read at the first show, after any subclass override is initialised.
    */
   private val builder: AlertDialog.Builder by lazy {
      val build = AlertDialog.Builder(context)
      build.setView(layoutRes)
      build.setCancelable(cancelable)
      build
   }

   protected var alert: AlertDialog? = null

   /**
    * A hint animation that loops while the dialog shows; dismiss cancels it.
    */
   protected var animation: AnimatorSet? = null

   private fun create() {
      alert = builder.create()
      alert?.window?.setBackgroundDrawableResource(android.R.color.transparent)
      if (animate) alert?.window?.attributes?.windowAnimations = R.style.alertDialogAnimation
   }

   abstract fun setListeners()

   open fun setTexts() {
   }


   /**
    * Runs only while alert is null, so repeated calls do nothing. Texts and listeners are set
    * after show so the inflated layout exists. Exceptions are printed, not thrown.
    */
   fun show() {
      try {
         if (alert == null) {
            create()
            alert?.show()
            setTexts()
            setListeners()
         }
      } catch (e: Exception) {
         e.printStackTrace()
      }
   }

   /**
    * Cancels the hint animation even when no dialog was ever created.
    */
   open fun dismiss() = alert?.dismiss().also { animation?.cancel() }
}
