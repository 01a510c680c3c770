/*
 * Shows and edits the signed-in user's account settings: name, grade, email and avatar, plus
 * change-password, download-data and delete-account actions. On view creation it wires click
 * listeners, subscribes to the view model's error and state streams, and fills the views from
 * util.user. The Edit button toggles between a read-only mode and an edit mode in which a grade
 * spinner and a name field validated for length replace the plain text. Users without an email are
 * handled as guests throughout: they are offered sign-up instead of the data download, and
 * deleting only logs them out. Results from ProfileViewModel come back through callbacks that swap
 * dialogs or restore the read-only views.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Intent
import android.content.res.ColorStateList
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer

import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.image.CircularTransform
import com.norvofen.arabits.dashboard.search.view.SpinnerAdapter
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.dashboard.view.profile.model.EditProfile
import com.norvofen.arabits.login.view.LoginActivity
import com.norvofen.arabits.signup.util.EditTextWatcher
import com.norvofen.arabits.signup.util.SpinnerListener
import com.norvofen.arabits.signup.view.SignUpActivity
import com.norvofen.arabits.utils.SmartLookAnalytics
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_account_settings.*

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class AccountSettingFragment : BaseProfileFragment(R.layout.fragment_account_settings) {

    private val vm : ProfileViewModel by lazy { getViewModel() }
    private var deleteDialog: DeleteAccountDialog? = null
    private var downloadDialog: SimpleDialog? = null

    private val sessionController: SessionController by lazy {
        getKoin().get(qualifier = null, parameters = null)
    }

    /**
     * Reads the current user from the session controller; every later read of util.user goes
     * through this one instance.
     */
    private val util: UserDetailsUtil by lazy { UserDetailsUtil(sessionController) }

    /**
     * Listeners and observers are attached before setUserData fills the views, and the avatar is
     * loaded only when the user has one, after the base content URL is prepended.
     */
    override fun viewCreated() {
        initListener()
        setObservers()
        setUserData()
        val user = util.user
        user?.avatar?.appendBaseContentURL()?.let { loadImage(it) }

    }

    private fun setupSmartLook() {
        SmartLookAnalytics.stopScreenRecording()
    }

    override fun onResume() {
        super.onResume()
        // Undoes the show(false) done in onPause, so the container is toggled with each resume and
        // pause.
        accountSettingContainer.show(true)
        setupSmartLook()
    }

    private fun loadImage(imageURL: String) {
        Picasso.get()
            .load(imageURL)
            .transform(CircularTransform())
            .placeholder(R.drawable.placeholder_profile_img)
            .into(accSettingsFragmentTxtProfileImage)
    }

    /**
     * The name field starts disabled, so it is read-only until onEditClicked turns on edit mode.
     */
    private fun initListener() {
        accSettingsFragmentTxtStudentName.apply {
            isEnabled = false
        }
        accSettingsFragmentTxtEdit.setOnClickListener {
            editAndSave()
        }
        accSettingsFragmentTxtChangePw?.setOnClickListener {
            onChangePasswordSelected()
        }
        accSettingsFragmentTxtDownloadData?.setOnClickListener {
            onDownloadDataSelected()
        }
        accSettingsIvClose?.setOnClickListener {
            activity?.onBackPressed()
        }
        accSettingsFragmentTxtDeleteAccount.setOnClickListener {
            showDeleteAccountDialog()
        }
        accSettingsFragmentTxtStudentNeedLogin.setOnClickListener {
            moveToUpdate()
        }
    }

    private fun showDeleteAccountDialog() {
        // Any earlier delete dialog is dismissed before a new one replaces it, so deleteDialog
        // holds at most one live dialog.
        deleteDialog = context?.let {
            deleteDialog?.dismiss()
            DeleteAccountDialog(it) }!!
        deleteDialog?.show()
        deleteDialog?.onPositiveClicked {
            onDeleteConfirmed()
        }
    }

    /**
     * A user with no email is treated as a guest: the session is ended, marked as guest and the
     * app returns to login. A user with an email is suspended on the server first, then
     * onConfirmingDelete runs.
     */
    private fun onDeleteConfirmed() {
        val user = util.user
        if(user?.email == null) {
            vm.logOut {
                sessionController.setGuest(true)
                sessionController.logout()
                moveToLogin()
            }
        } else {
            vm.suspendUser {
                onConfirmingDelete()
            }
        }

    }

    /**
     * Errors are forwarded to the hosting ProfileActivity, and the loading state drives the
     * loader.
     */
    private fun setObservers() {
        vm.error.observe(this, errorObserver)
        vm.state.observe(this, loadingObserver)
    }

    /**
     * The button's own label acts as the mode flag: the edit label means the next click enters
     * edit mode, and any other label means it saves.
     */
    private fun editAndSave() {
        if (accSettingsFragmentTxtEdit.text.toString() == getString(R.string.account_setting_label_edit))
            onEditClicked()
        else
            onSaveClicked()
    }

    private fun onSaveClicked() {
        proceed()
    }

    /**
     * Switches the label to the save text first, so the next click routes to onSaveClicked.
     */
    private fun onEditClicked() {
        accSettingsFragmentTxtEdit.text = getString(R.string.account_setting_label_save)
        handleViews()
        initSpinner()
        handleEditText()
    }

    private fun onDownloadDataSelected() {
        val user = util.user
        // No email means a guest, who gets a welcome dialog whose action opens sign-up instead of
        // the data request.
        if(user?.email == null) {
            activity?.let {
                WelcomeDialogDownloadData(it) {
                    val intent = Intent(activity, SignUpActivity::class.java)
                    activity?.startActivity(intent)
                }
            }?.show()
        } else {
            context?.let {
                downloadDialog?.dismiss()

                log("Showing Download Dialog")
                downloadDialog = SimpleDialog(
                    it, {
                        // The first request is sent with false; when the callback reports
                        // passedAge false, a second confirmation is shown, and confirming it
                        // resends with true.
                        vm.sendPersonalData(false) { passedAge, message ->
                            if (passedAge) {
                                onPersonalDataSent(message)
                            } else {
                                onPersonalDataSentLessThanThreeMonth(message)
                            }
                        }
                    }, {},
                    getString(R.string.download_personal_data_title),
                    getString(R.string.download_personal_data_message),
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    true
                ).apply { setCancelable(true) }
                downloadDialog?.show()
            }
        }
    }

    /**
     * Final result dialog with only an OK button; both callbacks do nothing, so it just shows the
     * server message.
     */
    internal fun onPersonalDataSent(message: String) {
        context?.let {
            downloadDialog?.dismiss()
            log("Showing Download Dialog")
            downloadDialog = SimpleDialog(it,
                    {},
                    {},
                    getString(R.string.download_personal_data_title),
                    message,
                    getString(R.string.ok),
                    showNegativeButton = false
            ).apply { setCancelable(true) }
            downloadDialog?.show()
        }
    }

    /**
     * Confirming here repeats the request with true; a failed resend (isSent false) leaves this
     * dialog state unchanged and shows nothing new.
     */
    internal fun onPersonalDataSentLessThanThreeMonth(message: String) {
        context?.let {
            downloadDialog?.dismiss()
            log("Showing Download Dialog")
            downloadDialog = SimpleDialog(it, {
                vm.sendPersonalData(true) { isSent, msg ->
                    if(isSent) {
                        onPersonalDataSent(msg)
                    }
                }
            }, {},
                    getString(R.string.download_personal_data_title),
                    message,
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    true
            ).apply { setCancelable(true) }
            downloadDialog?.show()
        }
    }

    /**
     * true gives edit mode (spinner visible, grade text hidden, name editable); false restores the
     * read-only layout.
     */
    private fun handleViews(isUpdate: Boolean = true) {
        accSettingsFragmentSpinnerGrade.show(isUpdate)
        accSettingsFragmentTxtStudentGrade.show(!isUpdate)
        accSettingsFragmentTxtStudentName.isEnabled = isUpdate
    }

    private fun handleEditText(isUpdate: Boolean = true) {
        val tintColor = if(isUpdate) R.color.colorBlack else R.color.colorWhite

        val colorState = context?.let { ColorStateList.valueOf(ContextCompat.getColor(it, tintColor)) }
        ViewCompat.setBackgroundTintList(accSettingsFragmentTxtStudentName, colorState)

        val user = util.user
        // The stored grade is matched by its last space-separated word, so "Grade 7" looks up "7"
        // in the grades array to preselect the spinner.
        val userGrade = user?.grade?.split(" ")?.last()
        val grades = resources.getStringArray(R.array.grades)
        val selectedIndex = grades.indexOf(userGrade)

        // The watcher is added here, not in initListener, so name validation runs only once edit
        // mode has been entered.
        accSettingsFragmentTxtStudentName.addTextChangedListener(nameCodeWatcher)
        accSettingsFragmentSpinnerGrade.setSelection(selectedIndex)
    }

    private fun initSpinner() {
        val grades = resources.getStringArray(R.array.grades)
        val spinnerAdapter = SpinnerAdapter(requireContext(), grades)
        accSettingsFragmentSpinnerGrade.adapter = spinnerAdapter
        // Each spinner selection re-checks the name and re-enables or disables the save button.
        val spinnerListener = SpinnerListener {
            showButton(checkAllverified())
        }
        accSettingsFragmentSpinnerGrade.onItemSelectedListener = spinnerListener
    }

    /**
     * The error label uses the raw length while checkName trims, so "Al  " (length 4) shows no
     * error, yet its trimmed length 2 still disables save.
     */
    private val nameCodeWatcher = EditTextWatcher {
        restrictedCharacters(it, accSettingsFragmentTxtStudentName)
        val nameLength = accSettingsFragmentTxtStudentName.text?.length
        if (nameLength != null) {
            if (nameLength < 4)
                accSettingsFragmentErrorName.show(true)
            else
                accSettingsFragmentErrorName.show(false)
        }
        showButton(checkAllverified())
    }

    /**
     * Every match of spec is removed and the cursor moved to the end; setText fires this watcher
     * again, but the cleaned text has no match, so the second pass changes nothing.
     */
    private fun restrictedCharacters(name: String, view: EditText) {
        val spec = Regex("[^[a-zA-Z ]]")
        if (name.contains(spec)) {
            val cleanString = name.replace(spec, "")
            view.setText(cleanString)
            view.setSelection(cleanString.length)
        }
    }

    private fun checkAllverified(): Boolean {
        return  checkName()
    }

    private fun checkName(): Boolean {
        return accSettingsFragmentTxtStudentName.text?.trim()?.length!! >= 4
    }

    /**
     * A disabled button is also dimmed to 40% opacity; enabled restores full opacity.
     */
    private fun showButton(isEnable: Boolean = true) {
        if (isEnable) {
            with(accSettingsFragmentTxtEdit) {
                isEnabled = true
                alpha = 1f
            }
        } else {
            with(accSettingsFragmentTxtEdit) {
                isEnabled = false
                alpha = 0.4f
            }
        }
    }

    /**
     * If neither the trimmed name nor the selected grade differs from the stored user, the views
     * go back to read-only without any request, though the success message is still shown.
     */
    private fun proceed() {
        val userName = util.user?.name
        val userGrade = util.user?.grade

        val gotName = accSettingsFragmentTxtStudentName.text.toString().trim()
        if (gotName == userName && getSelectedGrade() == userGrade)
            handleViewsOnSave()
        else {
            onSaveChanges(gotName, getSelectedGrade())
        }
    }

    /**
     * The cached user's name and grade are changed before the request is sent, and the views are
     * reset only when the callback reports success.
     */
    private fun onSaveChanges(studentName: String, selectedGrade: String) {
        val user = util.user
        user?.name = studentName
        user?.grade = selectedGrade
        val profile = EditProfile(studentName, selectedGrade, sessionController.getRefreshToken())
        if (user != null)
            vm.editProfile(profile, user) { result, editedProfile ->
                if (result)
                    handleViewsOnSave(editedProfile)
            }
    }

    /**
     * With an edited profile the views show the returned values; without one, they are refilled
     * from util.user.
     */
    private fun handleViewsOnSave(editProfile: EditProfile? = null) {
        accSettingsFragmentTxtEdit.text = getString(R.string.account_setting_label_edit)
        handleViews(false)
        handleEditText(false)
        if (editProfile != null)
            updatedUI(editProfile)
        else setUserData()
        accountSettingContainer.displayToUser(getString(R.string.message_profile_edit))
    }

    private fun updatedUI(editProfile: EditProfile?) {
        accSettingsFragmentTxtStudentName.setText(editProfile?.name)
        accSettingsFragmentTxtStudentGrade.text = editProfile?.grade
    }

    /**
     * The spinner's placeholder entry maps to "N/A", the same value setUserData shows for a guest
     * with no grade.
     */
    private fun getSelectedGrade(): String {
        val selectedItem = accSettingsFragmentSpinnerGrade.selectedItem as String
        return when (selectedItem) {
            "Please select your grade" -> "N/A"
            else -> accSettingsFragmentSpinnerGrade?.selectedItem as String
        }
    }

    /**
     * For a guest (no email), the need-login entry is shown, change-password and D10 are hidden,
     * the email is blank, and an empty name or grade falls back to the "there" string or "N/A".
     */
    private fun setUserData() {
        var username = util.user?.name
        var userGrade = util.user?.grade
        var userEmail = util.user?.email
        if(util.user?.email == null) {
            accSettingsFragmentTxtStudentNeedLogin.show(true)
            accSettingsFragmentTxtChangePw.show(false)
            accountSettingFragmentD10.show(false)
            userEmail = ""
            if (username == null || username.isBlank()) username = getString(R.string.there)
            if(userGrade == null || userGrade.isBlank()) userGrade = "N/A"
        }

        // The delete action and D8 are hidden only when the user's disabledFeatures list contains
        // "delete_user".
        if(util.user?.disabledFeatures?.contains("delete_user") == true) {
            accSettingsFragmentTxtDeleteAccount.show(false)
            accountSettingFragmentD8.show(false)
        }
        accSettingsFragmentTxtStudentName.setText(username)
        accSettingsFragmentTxtStudentGrade.text = userGrade
        accSettingsFragmentTxtStudentEmail.text = userEmail
    }

    //==========Handle errors===========
    private val loadingObserver = Observer<BaseViewModel.BaseState> { state ->
        when (state) {
            // Both Success and Error hide the loader, so only Loading keeps it visible.
            BaseViewModel.BaseState.Loading -> showLoader()
            BaseViewModel.BaseState.Success -> showLoader(false)
            BaseViewModel.BaseState.Error -> showLoader(false)
        }
    }
    private val errorObserver = Observer<ErrorResult<Any?>> {
        handleErrorInActivity(it)
    }

    /**
     * Assumes the host activity is a ProfileActivity; errors are handled there, not in this
     * fragment.
     */
    private fun handleErrorInActivity(errorResult: ErrorResult<Any?>) {
        (activity as ProfileActivity).handleError(errorResult)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the activity's ViewModelStore clears and drops every view model held by the
        // activity each time this fragment pauses.
        activity?.viewModelStore?.clear()
        accountSettingContainer.show(false)

    }

    private fun moveToLogin() {
        val intent = Intent(activity, LoginActivity::class.java)
        activity?.startActivity(intent)
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the deleted or logged-out session.
        activity?.finishAffinity()
    }
    /**
     * Unlike moveToLogin, this leaves the current activity on the back stack.
     */
    private fun moveToUpdate() {
        val intent = Intent(activity, SignUpActivity::class.java)
        activity?.startActivity(intent)
    }

}
