/*
 * Sets up the app once per process: onCreate first hands the application to the connection
 * detector, then starts Koin with the application context and five feature modules so later inject
 * calls can resolve, and finally initializes the analytics helper.
 */
package com.norvofen.arabits.base

import android.app.Application
import com.norvofen.arabits.activities.di.activitiesModule
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.dashboard.di.coursesModule
import com.norvofen.arabits.dashboard.view.profile.di.profilesModule
import com.norvofen.arabits.signup.di.appModule
import com.norvofen.arabits.subscription.di.subscriptionModule
import com.norvofen.arabits.utils.SmartLookAnalytics
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class ArabitsBaseApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        initConnectionUtil()
        startKoin {
            // Koin writes only error-level messages to the Android log.
            androidLogger(org.koin.core.logger.Level.ERROR)
            androidContext(this@ArabitsBaseApplication)
            // All modules go into the one global Koin context, and startKoin throws if it is
            // called a second time in the same process.
            modules(
                listOf(
                    appModule,
                    coursesModule,
                    activitiesModule,
                    subscriptionModule,
                    profilesModule,
                )
            )
        }
        SmartLookAnalytics.initSmartLook()
    }

    private fun initConnectionUtil() {
        DetectConnection.initialize(this)
    }
}
