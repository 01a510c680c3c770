/*
 * Shows the About screen: once the view exists, it wires the close button to the activity's back
 * handling and fills the version label from the app's package info.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView

import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.view.profile.Base.BaseProfileFragment

class AboutFragment : BaseProfileFragment(R.layout.fragment_about) {

    override fun viewCreated() {
        initListener()
        fetchVersion()
    }

    private fun initListener() {
        requireView().findViewById<ImageView>(R.id.aboutIvClose)
            .setOnClickListener {
                // With no attached activity, the click does nothing.
                activity?.onBackPressed()
            }
    }

    private fun fetchVersion() {

        try {
            // If the package lookup fails, the trace is printed and the label keeps its layout
            // text.
            val packageInfo: PackageInfo =
                context!!.packageManager.getPackageInfo(context!!.packageName, 0)
            val version = packageInfo.versionName

            requireView().findViewById<TextView>(R.id.aboutFragmentVersion).text = "Version $version"

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
