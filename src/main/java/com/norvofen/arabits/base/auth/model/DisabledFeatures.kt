/*
 * Names a disabled feature as a string constant, comparable with entries of User.disabledFeatures.
 */
package com.norvofen.arabits.base.auth.model

object DisabledFeatures {
    const val delete_user = "delete_user"
}
