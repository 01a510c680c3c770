// Stand-in for the Smartlook SDK's rendering modes (see Smartlook.kt).
package com.smartlook.sdk.smartlook.analytics.video.annotations

enum class RenderingMode { NATIVE, NO_RENDERING }
