/*
 * Hosts the profile area in one container and shows a new fragment whenever a fragment reports a
 * choice through ProfileListener. Each callback maps to a ProfileScreens value, and selectScreen
 * turns that value into the matching fragment. It wires this activity back in as the fragment's
 * listener and hands it the launching intent's extras. File-picker results and one permission
 * result are routed to the contact-us fragment in the container.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.AttachmentFileHelper
import com.norvofen.arabits.base.utils.URIPathHelper
import com.norvofen.arabits.base.utils.storagePermissionsAvailable
import com.norvofen.arabits.base.view.BaseActivity
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import java.io.File

class ProfileActivity : BaseActivity(R.layout.activity_profile), BaseProfileFragment.ProfileListener {

    override fun onPurchaseInfoSelected() {
        selectScreen(ProfileScreens.PurchaseInfo)
    }

    override fun onAboutSelected() {
        selectScreen(ProfileScreens.ProfileAbout)
    }

    override fun onChangePasswordSelected() {
        selectScreen(ProfileScreens.ProfileChangePassword)
    }

    override fun onAccountSettingsSelected() {
        selectScreen(ProfileScreens.ProfileAccountSettings)
    }

    override fun onConfirmingDelete() {
        selectScreen(ProfileScreens.ProfileConfirmDelete)
    }



    override fun onContactUsSelected() {
        selectScreen(ProfileScreens.ContactUs)
    }

    /**
     * Each value maps to exactly one fragment in selectScreen. A new value needs a matching branch
     * there, because that when is used as an expression and must cover every value.
     */
    enum class ProfileScreens {
        Profile,
        PurchaseInfo,
        ProfileAbout,
        ProfileChangePassword,
        ProfileAccountSettings,
        ProfileConfirmDelete,
        ContactUs,

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Plays the left-in and left-out animations for the transition into this activity.
        overridePendingTransition(
            R.anim.activity_left_in,
            R.anim.activity_left_out
        )

        selectScreen(ProfileScreens.Profile)
    }

    /**
     * For example, onConfirmingDelete passes ProfileConfirmDelete, which builds a
     * ProfileVerifyEmailFragment. A fresh instance is created on every call, so the fragment
     * starts without state from an earlier visit to the same screen.
     */
    private fun selectScreen(profileViewType: ProfileScreens) {

        val profileFragment = when (profileViewType) {

            ProfileScreens.Profile -> ProfileFragment()
            ProfileScreens.PurchaseInfo -> PurchaseInfoFragment()
            ProfileScreens.ProfileAbout -> AboutFragment()
            ProfileScreens.ProfileChangePassword -> ChangePasswordFragment()
            ProfileScreens.ProfileAccountSettings -> AccountSettingFragment()
            ProfileScreens.ProfileConfirmDelete -> ProfileVerifyEmailFragment()
            ProfileScreens.ContactUs -> ContactUsFragment()

        }

        profileFragment.setListener(this)
        // Every screen receives the same extras the activity was started with. Setting the
        // listener first lets the new fragment trigger the next screen change.
        profileFragment.arguments = intent.extras

        transactFragment(profileFragment, R.id.profileActivityContainer)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the file-pick request is handled here, and the container is expected to hold
        // ContactUsFragment at that point.
        if (requestCode == AttachmentFileHelper.PICKFILE_RESULT_CODE) {
            val contactUsFragment =
                supportFragmentManager.findFragmentById(R.id.profileActivityContainer) as ContactUsFragment

            // Get the file name
            val uri = data?.data?.normalizeScheme()
            val cursor =
                uri?.let { contentResolver.query(it, null, null, null, null) }
            // A null or empty cursor, or one without the display name column, leaves fileName
            // null; the cursor is closed after reading.
            val fileName = cursor?.use { c ->
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { c.moveToFirst() && it >= 0 }?.let { c.getString(it) }
            }
            val fileUri = data?.data
            if (fileUri != null) {
                // The name is only needed for files in Downloads; a file with no path is not
                // attached.
                val filePath = URIPathHelper().getPath(this, fileUri, fileName.orEmpty())
                filePath?.let { contactUsFragment.attachFile(File(it)) }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            // When request 1001 returns and storage permissions are available, the contact-us
            // fragment's browseFile runs; otherwise nothing happens.
            1001 -> {
                if (storagePermissionsAvailable(this)) {
                    val contactFragment = supportFragmentManager.findFragmentById(R.id.profileActivityContainer) as ContactUsFragment
                    contactFragment.browseFile()
                }
            }
        }
    }

}
