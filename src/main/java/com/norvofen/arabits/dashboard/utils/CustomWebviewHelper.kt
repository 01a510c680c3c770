/*
 * Opens fixed content pages (FAQs, terms, privacy policy) in CustomStaticWebViewActivity. Each
 * page's path is joined to the base content URL, and the result is passed as a URL extra. The
 * getters call appendBaseContentURL on every read rather than caching the result.
 */
package com.norvofen.arabits.dashboard.utils

import android.content.Context
import android.content.Intent
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.dashboard.view.profile.CustomStaticWebViewActivity

object CustomWebviewHelper {

    const val  FAQsURLPath = "/arabits_assets/FAQ-arabits/index.html"
    const val TermsAndConditionsPath = "/content/arabits_assets/license/terms.html"
    const val PrivacyPolicyPath = "/content/arabits_assets/license/policy.html"

    private val faqsURL : String
        get() = appendBaseContentURL(FAQsURLPath)
    private val tnCURL : String
        get() = appendBaseContentURL(TermsAndConditionsPath)
    private val privacyURL : String
        get() = appendBaseContentURL(PrivacyPolicyPath)

    fun loadFAQs(context: Context?) {
        val intent = Intent(context, CustomStaticWebViewActivity::class.java)
        // With a null context the extra key itself is null and startActivity is skipped, so
        // nothing opens.
        intent.putExtra(context?.getString(R.string.intent_extra_URL), faqsURL)
        context?.startActivity(intent)
    }

    fun loadTermsAndConditions(context: Context?) {
        val intent = Intent(context, CustomStaticWebViewActivity::class.java)
        intent.putExtra(context?.getString(R.string.intent_extra_URL), tnCURL)
        context?.startActivity(intent)
    }

    fun loadPrivacyPolicy(context: Context?) {
        val intent = Intent(context, CustomStaticWebViewActivity::class.java)
        intent.putExtra(context?.getString(R.string.intent_extra_URL), privacyURL)
        context?.startActivity(intent)
    }
}
