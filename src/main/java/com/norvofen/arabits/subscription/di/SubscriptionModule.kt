/*
 * Registers the subscription feature with Koin. The view model is built from the repository, the
 * session controller, the energy bar manager and the Application. The repository is built from the
 * Retrofit service declared further down, so resolving the view model pulls that whole chain from
 * the container.
 */
package com.norvofen.arabits.subscription.di

import android.app.Application
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.subscription.SubscriptionViewModel
import com.norvofen.arabits.subscription.network.SubscriptionRepository
import com.norvofen.arabits.subscription.network.SubscriptionService
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import com.norvofen.arabits.base.utils.kotlinMoshi
import retrofit2.converter.moshi.MoshiConverterFactory

val subscriptionModule = module {

    viewModel {
        SubscriptionViewModel(
            get<SubscriptionRepository>(),
            get<SessionController>(),
            get<EnergyBarManger>(),
            get<Application>()
        )
    }

    // Declared single, so Koin keeps one repository instance. DetectConnection is passed in
    // directly rather than fetched with get.
    single { SubscriptionRepository(get<SubscriptionService>(), get<SessionController>(), DetectConnection) }

    // A factory builds a fresh Retrofit instance each time SubscriptionService is resolved. It
    // uses Moshi conversion, the coroutine call adapter and the OkHttpClient from the container.
    factory {
        Retrofit.Builder()
            .baseUrl("https://api.subscriptions.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build()
            .create(SubscriptionService::class.java)
    }
}
