/*
 * Forwards analytics calls to the Smartlook SDK: recording setup, user identification, custom
 * events, hidden views and rendering mode. Each event name follows the pattern
 * android_<environment>_[<id>_]<action>_event. For example, clickEvent("math") gives
 * "android_prod_math_click_event". Calls keep no state of their own beyond the fixed environment
 * string.
 */
package com.norvofen.arabits.utils

import android.view.View
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode

object SmartLookAnalytics {
    /**
     * The environment value is built into every event name, so changing it starts a new set of
     * event names.
     */
    private val environment = "prod"

    fun initSmartLook(){
        Smartlook.setupAndStartRecording("YOUR_SMARTLOOK_API_KEY")
    }

    fun userIdentifier(user : String){
        Smartlook.setUserIdentifier(user)
    }

    fun signUpStartEvent(){
        Smartlook.trackCustomEvent("android_${environment}_signup_start_event")
    }

    fun signUpCompleteEvent(){
        Smartlook.trackCustomEvent("android_${environment}_signup_complete_event")
    }

    fun loginEvent(){
        Smartlook.trackCustomEvent("android_${environment}_login_event")
    }

    fun interestEvent(course : String?){
        // A null course is written into the name as the text "null", for example
        // "android_prod_null_interest_event".
        Smartlook.trackCustomEvent("android_${environment}_${course}_interest_event")
    }

    fun clickEvent(course : String?){
        Smartlook.trackCustomEvent("android_${environment}_${course}_click_event")
    }

    fun viewSampleEvent(course : String?){
        Smartlook.trackCustomEvent("android_${environment}_${course}_view_sample_event")
    }

    fun purchaseStartEvent(productID: String){
        Smartlook.trackCustomEvent("android_${environment}_${productID}_purchase_start_event")
    }

    fun purchaseEventCompleted(productID: String){
        Smartlook.trackCustomEvent("android_${environment}_${productID}_purchase_complete_event")
    }

    fun exploreEvent(){
        Smartlook.trackCustomEvent("android_${environment}_explore_event")
    }

    fun registerBlacklistedViews(views: List<View>) {
        Smartlook.registerBlacklistedViews(views)
    }

    fun stopScreenRecording(){
        // NO_RENDERING and NATIVE are the two modes this object toggles between.
        Smartlook.setRenderingMode(RenderingMode.NO_RENDERING)
    }
    fun resumeScreenRecording(){
        Smartlook.setRenderingMode(RenderingMode.NATIVE)
    }
}
