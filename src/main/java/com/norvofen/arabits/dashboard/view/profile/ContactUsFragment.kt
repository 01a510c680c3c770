/*
 * Collects a contact request made of a subject, a message and an optional attached file, and sends
 * it through the profile view model. The subject comes from the contact bottom sheet, which calls
 * back into onItemClick. The message is tracked by a text watcher that is live only between
 * onResume and onPause. Both set flags, and checkAll enables the send button only when both flags
 * hold. The view model's callback and its error and state streams then drive the host activity's
 * done screen, its error handling and the loader.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer

import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.AttachmentFileHelper
import com.norvofen.arabits.base.utils.hideKeyboard
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.showEnabledPrimaryButton
import com.norvofen.arabits.base.utils.storagePermissionsAvailable
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel

import java.io.File

import kotlinx.android.synthetic.main.fragment_contact_us.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ContactUsFragment : BaseProfileFragment(R.layout.fragment_contact_us),
    ContactUsBottomSheet.ItemClickListener {


    /**
     * Set by attachFile and cleared by cancelAttachedFile; whatever it holds when the send button
     * is tapped goes into the request, and null sends no attachment.
     */
    private var attachedFile: File? = null
    private val vm: ProfileViewModel by viewModel()
    private val TAG = "ContactDialog"

    override fun viewCreated() {
        initListener()
        setObservers()

    }

    /**
     * Wires taps only; the send button gets its listener later from showProceed, once both inputs
     * are valid.
     */
    private fun initListener() {

        fragmentContactUsIvClose?.setOnClickListener { activity?.onBackPressed() }

        fragmentContactUsSubjectTV?.setOnClickListener {
            activity?.supportFragmentManager?.let { fragmentManager ->
                ContactUsBottomSheet.newInstance(this@ContactUsFragment).show(
                    fragmentManager,
                    tag
                )
            }
        }

        fragmentContactUsAttachedViewV?.setOnClickListener {
            browseFile()
        }

        fragmentContactUsCancelAttachedIV?.setOnClickListener {
            cancelAttachedFile()
        }


    }

    /**
     * Pairs with onPause, so the watcher is attached once per resume and edits while paused don't
     * change the send button.
     */
    override fun onResume() {
        super.onResume()
        fragmentContactUsMessageTV?.addTextChangedListener(messageWatcher)
    }

    override fun onPause() {
        super.onPause()
        fragmentContactUsMessageTV?.removeTextChangedListener(messageWatcher)
    }

    /**
     * Without storage permission this only asks for it and stops, so the user must tap again after
     * granting. With permission, the picker is started from the activity, so the result arrives in
     * the activity's onActivityResult and not in this fragment.
     */
    fun browseFile() {
        val permission: Boolean = context?.storagePermissionsAvailable()!!
        if (!permission) {
            activity?.let { activity ->
                ActivityCompat.requestPermissions(
                    activity, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1001
                )
            }
        } else {
            val mimeTypes =
                arrayOf("image/*", "text/*", "application/pdf")
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*,text/*,application/pdf"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            val chooserIntent = Intent.createChooser(intent, "Choose a file")
            activity?.startActivityForResult(chooserIntent, AttachmentFileHelper.PICKFILE_RESULT_CODE)
        }
    }

    private val messageWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            val messageText = fragmentContactUsMessageTV.text.toString()
            // Trimming means a message of only spaces still counts as empty and keeps the button
            // disabled.
            isMessageNotEmpty = messageText.trim().toString().isNotEmpty()
            checkAll()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    }

    /**
     * The callback's success flag picks the title and icon, and the done screen is told to go back
     * two steps on success but one step on failure.
     */
    private fun proceed() {
        val subject = fragmentContactUsSubjectTV.text.toString()
        val message = fragmentContactUsMessageTV.text.toString()
        val deviceInfo = Build.MODEL
        val appVersion = "Version: 1.1.1 - 22"
        vm.contactUs(
            subject,
            message,
            deviceInfo,
            appVersion,
            attachedFile
        ) { isSuccess, responseMessage ->
            if (isSuccess) onContactUsSentSuccessfully(
                getString(R.string.All_Done),
                responseMessage,
                2000,
                R.drawable.ic_done,
                2
            ) else onContactUsSentSuccessfully(
                getString(R.string.opps),
                responseMessage,
                2000,
                R.drawable.ic_warning,
                1
            )
        }

    }

    private var isSubjectSelected = false
    private var isMessageNotEmpty = false

    /**
     * Marks the subject as chosen before checking, so picking a subject after typing a message
     * enables sending at once.
     */
    override fun onItemClick(item: String) {
        isSubjectSelected = true
        fragmentContactUsSubjectHintTV.show(true)
        fragmentContactUsSubjectTV?.setTextColor(Color.BLACK)
        checkAll()
        fragmentContactUsSubjectTV.text = item
    }

    fun attachFile(file: File) {
        // Keeps everything after the first dot: report.final.pdf gives final.pdf, and a name with
        // no dot gives the whole name, since indexOf returns -1 and -1 + 1 is 0.
        val name = file.name.substring(file.name.indexOf('.') + 1)
        fragmentContactUsPathTV?.text = file.name
        fragmentContactUsExtTV?.text = "$name File"

        fragmentContactUsPathTV.show(true)
        fragmentContactUsCancelAttachedIV.show(true)
        fragmentContactUsAttachedIconIV.show(true)
        fragmentContactUsExtTV.show(true)

        fragmentContactUsAttachedTV.show(false)
        fragmentContactUsAttachedTypeTV.show(false)

        fragmentContactUsAttachedIconIV.setImageResource(AttachmentFileHelper.getExtResources(name))
        attachedFile = file
    }

    /**
     * Restores the empty attachment row and drops the file, so the next send has no attachment.
     */
    fun cancelAttachedFile() {
        fragmentContactUsPathTV.show(false)
        fragmentContactUsAttachedTV.show(true)
        fragmentContactUsAttachedTypeTV.show(true)
        fragmentContactUsCancelAttachedIV.show(false)
        fragmentContactUsAttachedIconIV.show(false)
        fragmentContactUsExtTV.show(false)
        attachedFile = null
    }

    private fun checkAll() = showProceed(isMessageNotEmpty && isSubjectSelected)

    private fun showProceed(show: Boolean) {
        fragmentContactUsSendBtn?.showEnabledPrimaryButton(show)
        // Clearing the listener when the inputs are invalid means taps on the disabled button do
        // nothing.
        fragmentContactUsSendBtn?.setOnClickListener(if (!show) null else View.OnClickListener {
            proceed()
            view?.let { hideKeyboard(it) }
        })
    }

    private val errorObserver =
        Observer<ErrorResult<out Any?>> { handleErrorInActivity(it) }

    /**
     * The host must be a ProfileActivity, or the cast throws.
     */
    private fun handleErrorInActivity(errorResult: ErrorResult<*>) {
        (activity as ProfileActivity).handleError(errorResult)
    }

    private fun setObservers() {
        vm.error.observe(this, errorObserver)
        vm.state.observe(this, loadingObserver)
    }

    private fun onContactUsSentSuccessfully(
        title: String, message: String, timeOut: Long,
        iconID: Int, stepsBack: Int
    ) = (activity as BaseActivity).showDoneFragment(
        title, message, timeOut, iconID, stepsBack
    )

    /**
     * Loading shows the loader; Error and Success both hide it; any other state leaves it as it
     * is.
     */
    private val loadingObserver = Observer<BaseViewModel.BaseState> {
        when (it) {
            BaseViewModel.BaseState.Loading -> showLoader()
            BaseViewModel.BaseState.Error -> showLoader(false)
            BaseViewModel.BaseState.Success -> showLoader(false)
            else -> {
            }
        }
    }

}
