/*
 * Reads the session's user once, when constructed, and builds display strings from it, falling
 * back to default text when the user or a field is null.
 */
package com.norvofen.arabits.dashboard.view.profile

import com.norvofen.arabits.base.auth.SessionController

class UserDetailsUtil(sessionController: SessionController) {
    val user = sessionController.getUser()
    fun getUserGreeting(): String {
        return "Hi ${getName()}!"
    }

    private fun getName(): String {
        return user?.name ?: "Arabits user"
    }

    fun getSchoolName(): String {
        return user?.schoolName ?: ""
    }
}
