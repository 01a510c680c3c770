/*
 * Loading dialog with no listeners; it cannot be cancelled by the user and shows without a window
 * animation.
 */
package com.norvofen.arabits.base.utils

import android.content.Context
import com.norvofen.arabits.R

class LoadingDialog(context: Context) : BaseDialog(context, R.layout.dialog_loading) {

   override fun setListeners() {
   }

   override var cancelable: Boolean = false
   override var animate: Boolean = false
}
