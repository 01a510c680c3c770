/*
 * Shows a web page whose address arrives as an intent extra, in a WebView with a close button that
 * finishes the activity. onCreate sets the layout before calling loadURL, so the WebView exists by
 * then. loadURL gets the address through getURL, sets the overview-mode and wide-viewport options,
 * and then loads it.
 */
package com.norvofen.arabits.dashboard.view.profile

import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import com.norvofen.arabits.R
import com.norvofen.arabits.base.network.headersMap
import kotlinx.android.synthetic.main.activity_faqs.*

class CustomStaticWebViewActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faqs)

        loadURL()
        FAQsActivityCloseBtn.setOnClickListener { finish() }
    }

    private fun loadURL() {
        val url = getURL()
        with(FAQsActivityWebView.settings) {
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        FAQsActivityWebView.isVerticalScrollBarEnabled = false
        // The page is requested with the headers from headersMap, so those headers are sent
        // along with the first load of this URL.
        FAQsActivityWebView.loadUrl(url, headersMap)

    }

    private fun getURL() : String {
        val url = intent.getStringExtra(getString(R.string.intent_extra_URL))
        // A missing, blank or invalid extra finishes the activity and returns an empty string
        // instead of the address.
        return if (url.isNullOrBlank() || !isValidURL(url))
            finish().let {""}
        else
            url
    }

    private fun isValidURL(url : String) = URLUtil.isValidUrl(url)
}
