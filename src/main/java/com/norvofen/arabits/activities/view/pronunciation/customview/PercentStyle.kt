/*
 * Holds the alignment, size, color, percent-sign flag and custom text for a percent label; the
 * second constructor leaves color and customText at their defaults.
 */
package com.norvofen.arabits.activities.view.pronunciation.customview

import android.graphics.Color
import android.graphics.Paint

class PercentStyle {
    var align: Paint.Align? = null
    var textSize = 0f
    var textColor = Color.BLACK
    var isPercentSign: Boolean = false
    var customText: String = "%"

    constructor() {}
    constructor(align: Paint.Align, textSize: Float, percentSign: Boolean) {
        this.align = align
        this.textSize = textSize
        this.isPercentSign = percentSign
    }
}
