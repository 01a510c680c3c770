/*
 * Builds the profile screen. When the view is created, it wires click handlers onto the menu rows
 * and the close button, and it builds a tappable terms and privacy line. On each resume it
 * refreshes the greeting and restarts session recording, passing the name text and an image to the
 * recording blacklist. Logout branches on whether the session user has an email: guests go through
 * the view model's logOut, while other users are signed out locally after a confirmation. Koin
 * supplies the session, prefs and the fragment-scoped view model.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.graphics.Typeface
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans

import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.utils.showAppDetailsDialog
import com.norvofen.arabits.dashboard.utils.CustomWebviewHelper
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.utils.SmartLookAnalytics

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileFragment : BaseProfileFragment(R.layout.fragment_profile) {
    override var showActionBar: Boolean = false

    private val sessionController: SessionController by inject()

    private val pref : Prefs by inject()

    private val vm: ProfileViewModel by viewModel()

    /**
     * Shared by the FAQs and Logout rows and dispatches on the tapped view's id. An id matching
     * none of the branches does nothing.
     */
    private val menuClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.profileFragmentMenuItemSupport -> goToSupportEmail()
            R.id.profileFragmentMenuItemFAQs -> goToFAQs()
            R.id.profileFragmentMenuItemLogout -> promptLogoutConfirmation()
        }
    }

    /**
     * Runs once the view exists, because every listener lookup goes through requireView.
     */
    override fun viewCreated() {
        setListeners()
    }

    /**
     * Called from onResume after the greeting is set, so the blacklisted name view already holds
     * its current text.
     */
    private fun setupSmartLook() {
        SmartLookAnalytics.resumeScreenRecording()
        SmartLookAnalytics.registerBlacklistedViews(
                listOf(
                        requireView().findViewById<TextView>(R.id.profileFragmentNameTV),
                        requireView().findViewById<ImageView>(R.id.imageView4),
                )
        )
    }

    /**
     * Re-reading the user on every resume keeps the greeting in step with whatever the session
     * holds when the screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        populateUserDetails()
        setupSmartLook()
    }

    private fun populateUserDetails() {
        val user = sessionController.getUser()
        // For example, the name "Sam" shows "Hi Sam!". A null user, a null name, or a name equal
        // to the R.string.there text shows that string alone, without the "Hi" wrapper.
        if (user?.name != null && (user.name != getString(R.string.there))) {
            requireView().findViewById<TextView>(R.id.profileFragmentNameTV).text =
                    "Hi ${user.name}!"
        } else {
            requireView().findViewById<TextView>(R.id.profileFragmentNameTV).text = getString(R.string.there)
        }
    }

    private fun setListeners() {

        // Hands the close tap to the activity's back handling. If the fragment is detached,
        // activity is null and nothing happens.
        requireView().findViewById<ImageView>(R.id.profileFragmentCloseBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        // A long press on the FAQs row opens the app details dialog. Returning true consumes the
        // gesture, so the ordinary click handler does not also fire on release.
        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemFAQs).setOnLongClickListener {
            context?.showAppDetailsDialog()
            true
        }

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemFAQs).setOnClickListener(menuClickListener)

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemLogout).setOnClickListener(menuClickListener)

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemSupport).setOnClickListener {
            onContactUsSelected()
        }

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemAccountSettings).setOnClickListener {
            onAccountSettingsSelected()
        }

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemSubscription).setOnClickListener {
            onPurchaseInfoSelected()
        }

        requireView().findViewById<TextView>(R.id.profileFragmentMenuItemAbout).setOnClickListener {
            onAboutSelected()
        }

        setDocumentationListeners()
    }

    private fun goToFAQs() {
        CustomWebviewHelper.loadFAQs(activity)
    }

    private fun promptLogoutConfirmation() {
        val user = sessionController.getUser()
        // A user without an email is a guest
        if (user?.email == null) {
            context?.let {
                GuestLogoutDialog(
                        it,
                        getString(R.string.If_you_log_out_you)
                ) { _ ->
                    vm.logOut { success ->
                        if (success) {
                            // These three steps run only when vm.logOut reports success. On
                            // failure the guest flag, subscription state and session are left as
                            // they were.
                            pref.setIsGuest(true)
                            sessionController.setIsSubscribe(false)
                            logoutUser()
                        }
                    }
                }.show()
            }
        } else {
            context?.let {
                // A user with an email is signed out without calling vm.logOut. Confirming clears
                // the subscription flag and then logs out, while Cancel runs an empty lambda.
                SimpleDialog(
                        it,
                        {
                            sessionController.setIsSubscribe(false)
                            logoutUser()
                        },
                        {},
                        ("Logout"),
                        ("Do you really want to logout?"),
                        ("Confirm"),
                        ("Cancel")
                ).show()
            }
        }
    }

    /**
     * Produces the text "Terms of Service and Privacy Policy": both phrases are bold, coloured and
     * clickable, and the joining text is only coloured. If the fragment has no context, the text
     * view is left untouched.
     */
    private fun setDocumentationListeners() {
        context?.let { c ->
            val linkColor = ContextCompat.getColor(c, R.color.profilePageTextColorBlue)
            val termsOfServiceListener = object : ClickableSpan() {
                // A tap on the link opens the terms page.
                override fun onClick(textView: View) {
                    CustomWebviewHelper.loadTermsAndConditions(c)
                }

                // Drops the default link underline and sets the link colour to the same resource
                // colour the ForegroundColorSpan uses, so tappable and plain parts match.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.linkColor = linkColor
                }
            }


            val privacyPolicyListener = object : ClickableSpan() {
                // A tap on the link opens the privacy page.
                override fun onClick(textView: View) {
                    CustomWebviewHelper.loadPrivacyPolicy(c)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.linkColor = linkColor
                }

            }
            requireView().findViewById<TextView>(R.id.profileFragmentTnCLink).apply {
                // Without LinkMovementMethod the ClickableSpans would still draw, but taps would
                // never reach their onClick.
                movementMethod = LinkMovementMethod.getInstance()

                // Each inSpans block applies its spans exactly to the characters appended inside
                // it, so the " and " text carries colour but no click target.
                text = buildSpannedString {
                    inSpans(
                            StyleSpan(Typeface.BOLD),
                            termsOfServiceListener,
                            ForegroundColorSpan(linkColor)
                    ) {
                        append("Terms of Service")
                    }
                    inSpans(ForegroundColorSpan(linkColor)) {
                        append(" and ")
                    }
                    inSpans(
                            StyleSpan(Typeface.BOLD),
                            privacyPolicyListener,
                            ForegroundColorSpan(linkColor)
                    ) {
                        append("Privacy Policy")
                    }
                }
            }
        }
    }

    private fun goToSupportEmail() {
    }
}
