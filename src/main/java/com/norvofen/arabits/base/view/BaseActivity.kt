/*
 * Provides a base activity that sets its content from layoutId and creates a VersionHandler on
 * every resume. It manages the action bar and swaps BaseFragments into containers with transitions
 * and shared elements. ErrorResults are routed to an error page, a timeout dialog, logout and an
 * on-screen message. transactFragment records lastUsedContainer, and the error and done fragments
 * are shown only in that container, so they appear only after some transaction has run. Back
 * presses pop the back stack, or, when back navigation is disallowed, need a second press within
 * two seconds to finish.
 */
package com.norvofen.arabits.base.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentTransaction
import com.norvofen.arabits.R
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.utils.applyBasicTransitions
import com.norvofen.arabits.base.utils.applyLeftSlideTransition
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.secondsToMillis
import com.norvofen.arabits.base.utils.shouldTriggerErrorPage
import com.norvofen.arabits.base.utils.toast
import com.norvofen.arabits.base.version.VersionHandler
import com.norvofen.arabits.base.version.VersionService
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import com.norvofen.arabits.dashboard.view.profile.ProfileFragment
import com.norvofen.arabits.login.view.LoginActivity
import androidx.lifecycle.LiveData
import org.koin.android.ext.android.getKoin

abstract class BaseActivity(@LayoutRes protected val layoutId: Int) : AppCompatActivity(), BaseFragment.BaseListener,
    BaseConnectivityFragment.BaseConnectionListener {

    protected var onBackPressedOverride: (() -> Unit)? = null
    /**
     * When false, onBackPressed ignores the back stack and uses the double-press exit check
     * instead.
     */
    open var backNavigationAllowed: Boolean = true

    /**
     * The lazy delegates look up Koin only on first use, not when the activity is constructed.
     */
    private val sessionControllerDelegate = lazy { getKoin().get<SessionController>() }
    private val versionServiceDelegate = lazy { getKoin().get<VersionService>() }

    val sessionController by sessionControllerDelegate

    private val versionService by versionServiceDelegate

    /**
     * Time in milliseconds of the last counted back press; starting at 0 makes the first press
     * always show the toast.
     */
    private var lastBackPressed: Long = 0

    /**
     * Stays null until transactFragment runs; while null, the error and done fragments are never
     * displayed.
     */
    protected var lastUsedContainer: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
    }

    override fun onResume() {
        super.onResume()
        // A new VersionHandler is created on every resume, not only on first creation.
        VersionHandler(this, versionService)
    }

    private fun findFragmentByTag(tag: String): BaseFragment? {
        // If a fragment that is not a BaseFragment holds this tag, this cast throws.
        return supportFragmentManager.findFragmentByTag(tag) as BaseFragment?
    }

    /**
     * Shows/hides the default home back arrow on the ActionBar. Defaults to true
     */
    protected fun showActionBarIcon(show: Boolean = true) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    /**
     * Sets a custom ActionBar based on the given Toolbar
     */
    protected fun setCustomActionBar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back, but the result still comes from super.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When shown without an icon, ic_back_arrow is used, and setting any icon also turns on the up
     * arrow.
     */
    override fun requestActionBar(show: Boolean, title: String?, @DrawableRes iconID: Int?, subtitle: String?) {
        when {
            // Hide actionbar if not needed
            !show -> supportActionBar?.hide()

            // Show default ActionBar
            else -> {
                // Show ActionBar
                supportActionBar?.show()
                // Set ActionBar title
                setActionBarTitle(title)
                // Set ActionBar icon (back arrow)
                setActionBarIcon(iconID ?: R.drawable.ic_back_arrow)
                // Set ActionBar subtitle
                setActionBarSubtitle(subtitle)
            }
        }
    }

    protected fun setStatusBarColor(@ColorRes colorID: Int) {
        window.statusBarColor = ContextCompat.getColor(this, colorID)
    }

    protected fun setActionBarTitle(title: String? = "") {
        supportActionBar?.setTitle(title)
    }

    private fun setActionBarSubtitle(subtitle: String?) {
        supportActionBar?.setSubtitle(subtitle)
    }

    private fun setActionBarIcon(@DrawableRes iconID: Int) {
        supportActionBar?.setHomeAsUpIndicator(iconID)
        showActionBarIcon()
    }

    protected fun removeFragment() {
        // Only the fragment in cl_header is removed, and the transaction is committed even when it
        // is empty.
        val fragment = supportFragmentManager.findFragmentById(R.id.cl_header)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragment != null) {
            fragmentTransaction.remove(fragment)
        }
        fragmentTransaction.commit()
    }

    /**
     * Replaces the given container with the fragment under its tag, optionally adding the transaction to the back stack,
     * and passes on the given arguments.
     * Unless newInstance is true, an already existing fragment with the same tag is reused
     */
    protected fun transactFragment(
        frag: BaseFragment,
        @IdRes fragmentContainer: Int,
        arguments: Bundle? = null,
        newInstance: Boolean = false,
        retain: Boolean = true
    ) {
        // This is recorded before the visibility check, so even a call that changes nothing moves
        // where error and done fragments will appear.
        lastUsedContainer = fragmentContainer

        // With newInstance false and a fragment already under frag's tag, that existing fragment
        // is reused and frag is dropped; with newInstance true, frag is always used.
        val fragment = frag.fragmentTag.let { if (newInstance) frag else getFragmentByTag(it) ?: frag }
        // An already visible fragment gets no transaction, so the given arguments are not applied
        // to it either.
        if (fragment.isVisible) return

        supportFragmentManager.beginTransaction().let {
            // Without retain, the entry is not added to the back stack, so onBackPressed cannot
            // pop back to the previous fragment.
            if (retain) it.addToBackStack(null)
            it.replace(fragmentContainer, fragment, fragment.fragmentTag)

            if (fragment is ProfileFragment) {
                applyLeftSlideTransition(fragment)
            } else {
                applyBasicTransitions(fragment)
            }

            // The fragment still visible at this point is the outgoing one, and it provides the
            // shared element for the transition.
            it.updateWithSharedElement()
            // Arguments are set before commit; on a reused fragment they replace whatever it held.
            arguments?.let { b -> fragment.arguments = b }
            it.commit()
        }
    }

    private fun FragmentTransaction.updateWithSharedElement(): FragmentTransaction {
        val currentFragment = getCurrentFragment()
        // The !! operators rely on hasSharedElement being true only when both the element and its
        // transition name are non-null.
        currentFragment?.takeIf {
            it.hasSharedElement()
        }?.let {
            this.addSharedElement(it.sharedElement!!, it.sharedElementTransitionName!!)
        }
        return this
    }

    private fun getCurrentFragment(): BaseFragment? {
        // Picks the first visible BaseFragment in the manager's list order.
        return supportFragmentManager.fragments.firstOrNull {
            it is BaseFragment && it.isVisible
        } as? BaseFragment
    }

    protected fun getFragmentByTag(tag: String): BaseFragment? = findFragmentByTag(tag)

    fun getUserRole(): String? {
        return sessionController.getUser()?.role
    }

    override fun logout() {
        sessionController.logout()
        // A pending RedeemCode extra is passed on to LoginActivity so it is not lost on logout.
        val code = intent.getStringExtra("RedeemCode")

        Intent(this, LoginActivity::class.java).also {
            if (code != null) it.putExtra("RedeemCode", code)
            // CLEAR_TASK with NEW_TASK makes login the root of a fresh task, and finishAffinity
            // then finishes this activity and those below it in its affinity.
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(it)
        }
        finishAffinity()
    }

    /* ERROR HANDLING */

    protected fun observeForErrors(viewModel: BaseViewModel) = with(viewModel) {
        // The activity is the lifecycle owner, and null emissions are ignored.
        error.observe(this@BaseActivity, {
            it?.let { error -> handleError(error) }
        })
    }

    fun observeForErrors(error: LiveData<ErrorResult<*>>) = error.observe(this, {
        it?.let { error -> handleError(error) }
    })

    /**
     * Branches are checked in order, so 408 and 479 act only when shouldTriggerErrorPage rejects
     * them. The message is shown afterwards in every case, for example a timeout dialog plus a
     * non-empty message for a 408.
     */
    open fun handleError(errorResult: ErrorResult<*>) {
        when {
            shouldTriggerErrorPage(errorResult.errorCode) -> {
                showErrorFragment(errorResult)
            }
            errorResult.errorCode == 408 -> {
                showTimeoutDialog()
            }
            errorResult.errorCode == 479 -> {
                logout()
            }
        }

        with(errorResult.errorMessage) {
            if (this.isNotEmpty()) getBaseView().displayToUser(this)
        }
    }

    private fun getBaseView(): View {
        // First child of the android content frame, which is the root inflated from layoutId.
        return (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
    }

    private fun showTimeoutDialog() {
        SimpleDialog(this,
            {
                // Outside the dashboard, close the activity
                if (this !is DashboardActivity) finish()
            },
            title = getString(R.string.error_title_timeout),
            message = getString(R.string.error_message_timeout)
        ).show()
    }

    private fun showErrorFragment(errorResult: ErrorResult<*>) {
        // A 479 that reaches the error page path also logs out instead of showing the page.
        if (errorResult.errorCode == 479) logout()
        else
            ErrorFragment().apply {
                setListener(this@BaseActivity)
                // The keys come from string resources; the error's bundle travels under the
                // next-bit key.
                arguments = bundleOf(
                    this@BaseActivity.getString(R.string.intent_extra_error_code) to errorResult.errorCode,
                    this@BaseActivity.getString(R.string.intent_extra_next_bit) to errorResult.bundle
                )
                lastUsedContainer?.let { transactFragment(this, it) }
                // This runs even when lastUsedContainer is null and no fragment was shown.
                onShowErrorFragment(errorResult.errorCode)
            }
    }

    /**
     * The done fragment is shown only in lastUsedContainer and not at all while that is null.
     */
    fun showDoneFragment(title: String, message: String, timeOut: Long, iconID: Int, stepsBack: Int) {
        DoneFragment(title, message, timeOut, iconID, stepsBack).apply {
            setListener(this@BaseActivity)
            lastUsedContainer?.let { transactFragment(this, it) }
        }
    }

    override fun onBackPressed() {
        if (backNavigationAllowed)
            with(supportFragmentManager) {
                // With one entry or none, the activity finishes instead of popping, so the first
                // fragment never leaves an empty container.
                if (backStackEntryCount > 1) popBackStack() else finish()
            }
        else
            checkBackPressedInterval()
    }

    private fun checkBackPressedInterval() {
        // For example, a first press at time t shows the toast. A second press at t+1.5 s finishes
        // the activity, while one at t+2.5 s shows the toast again and resets the time.
        if (lastBackPressed < System.currentTimeMillis() - 2.secondsToMillis()) {
            toast(this, "Press again to exit")
            lastBackPressed = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * Empty by default; subclasses override it to react to a restored connection.
     */
    override fun onInternetConnected(bundle: Bundle) {}

    /**
     * Called after the error fragment has been shown; does nothing by default
     */
    open fun onShowErrorFragment(errorCode: Int) {}
}
