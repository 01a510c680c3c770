// Stand-in for the Smartlook analytics SDK, which no registry here serves: it keeps and logs what
// the app tells it and records nothing.
package com.smartlook.sdk.smartlook

import android.util.Log
import android.view.View
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode

object Smartlook {
    var userIdentifier: String? = null
        private set
    var renderingMode = RenderingMode.NATIVE
        private set
    val events = mutableListOf<String>()
    val blacklistedViews = mutableListOf<View>()

    @JvmStatic
    fun setupAndStartRecording(apiKey: String) = Log.i("Smartlook", "recording with key $apiKey")

    @JvmStatic
    fun setUserIdentifier(identifier: String) {
        userIdentifier = identifier
    }

    @JvmStatic
    fun trackCustomEvent(name: String) {
        events.add(name)
        Log.i("Smartlook", name)
    }

    @JvmStatic
    fun registerBlacklistedViews(views: List<View>) {
        blacklistedViews.addAll(views)
    }

    @JvmStatic
    fun setRenderingMode(mode: RenderingMode) {
        renderingMode = mode
    }
}
