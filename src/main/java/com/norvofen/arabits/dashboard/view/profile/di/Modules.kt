package com.norvofen.arabits.dashboard.view.profile.di

import com.norvofen.arabits.base.utils.kotlinMoshi
import com.norvofen.arabits.dashboard.view.profile.changepassword.ProfileViewModel
import com.norvofen.arabits.dashboard.view.profile.network.ProfileRepository
import com.norvofen.arabits.dashboard.view.profile.network.ProfileService
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Koin wiring for the profile screens. The service uses the shared OkHttpClient, so its calls carry
 * the bearer token, and the host of the other dashboard/me calls.
 */
val profilesModule = module {

    // factory builds a new Retrofit and service on each injection, unlike the single repository
    // below.
    factory<ProfileService> {
        Retrofit.Builder()
            .baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build()
            .create(ProfileService::class.java)
    }

    // One repository for the app's lifetime; Koin resolves its three arguments by type.
    single { ProfileRepository(get(), get(), get()) }

    // A view model for each owner, given the Application context.
    viewModel { ProfileViewModel(get(), androidApplication()) }
}
