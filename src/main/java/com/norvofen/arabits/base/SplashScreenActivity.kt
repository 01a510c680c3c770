/*
 * Launch screen that checks the stored session on an IO coroutine, waits one second, then opens
 * the dashboard or login screen and closes itself, while onCreate installs a Picasso singleton
 * built around the same session controller.
 */
package com.norvofen.arabits.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.AuthImageLoader
import com.norvofen.arabits.base.network.TokenCodes
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.view.LoginActivity
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class SplashScreenActivity : AppCompatActivity() {

    internal val session by inject<SessionController>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        checkSession()
        initAuthImageLoader()
    }

    // Cancelled when the splash is destroyed, so a closed splash opens no screen.
    private fun checkSession(): Job = lifecycleScope.launch(Dispatchers.IO) {
        val sessionCode = session.checkSessionValidityAsync()
        delay(1000)
        // Routing runs on the main thread, and the delay keeps the splash visible for at least one
        // second.
        runOnUiThread {
            // Route according to the session status code
            when (sessionCode) {
                TokenCodes.TOKEN_VALID -> proceedToDashboard()
                TokenCodes.REFRESH_LOGOUT -> proceedToLogin()
                // A failed refresh still sends a signed-in user to the dashboard; only a guest
                // goes to login.
                TokenCodes.REFRESH_ERROR -> {
                    if (session.isGuest()) proceedToLogin()
                    else proceedToDashboard()
                }
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }
    }

    private fun initAuthImageLoader() {
        try {
            // Picasso throws if a singleton already exists, for example when the splash is created
            // again in the same process; the exception is only printed.
            Picasso.setSingletonInstance(AuthImageLoader(applicationContext, session).getPicasso())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun proceedToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
    }

    internal fun proceedToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
