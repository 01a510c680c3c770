/*
 * Contract for being told that an animation has finished.
 */
package com.norvofen.arabits.base.view

interface AnimUpdate {
    fun onAnimFinish()
}
