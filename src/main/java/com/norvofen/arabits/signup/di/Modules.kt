/*
 * Builds the Koin dependency graph: preferences, session controller, energy bar manager, OkHttp
 * client and image loader are created once, while the Moshi helper, repositories and Retrofit
 * services are rebuilt on every injection. Each get() resolves a constructor argument by type, so
 * every requested type must be declared in a loaded module. Only AuthenticatedService is wired to
 * the shared OkHttpClient and its interceptors.
 */
package com.norvofen.arabits.signup.di

import android.app.Application
import android.content.Context
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthImageLoader
import com.norvofen.arabits.base.network.AuthInterceptor
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.AuthService
import com.norvofen.arabits.base.network.AuthenticatedRepository
import com.norvofen.arabits.base.network.AuthenticatedService
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.MoshiUtils
import com.norvofen.arabits.base.utils.kotlinMoshi
import com.norvofen.arabits.signup.AuthViewModel
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

val appModule = module {

    factory<MoshiUtils> { MoshiUtils() }

    single<Prefs> {
        Prefs(androidApplication(), get())
    }
    // DetectConnection is referenced without a constructor call, so every lookup returns that same
    // object despite factory scope.
    factory<DetectConnection> { DetectConnection }

    single<SessionController> { SessionController(get(), get()) }

    single<EnergyBarManger> { EnergyBarManger(get(), get()) }

    viewModel { AuthViewModel(get(), get(), get(), get()) }

    // Single scope shares one client and connection pool across lookups. The application
    // interceptor runs before the network interceptor, so Stetho sees requests after
    // AuthInterceptor has handled them.
    single<OkHttpClient> {
        val client = OkHttpClient.Builder()
        client.readTimeout(20, TimeUnit.SECONDS)
        client.connectTimeout(20, TimeUnit.SECONDS)
        client.addInterceptor(AuthInterceptor(get()))
        client.addNetworkInterceptor(StethoInterceptor())
        client.build()
    }

    factory<AuthRepository> { AuthRepository(get(), get()) }

    factory<AuthenticatedRepository> { AuthenticatedRepository(get(), get(), get()) }

    single<AuthImageLoader> { AuthImageLoader(get(), get()) }

    // No client is set, so Retrofit uses its own default OkHttp client, without AuthInterceptor,
    // Stetho or the 20-second timeouts.
    factory<AuthService> {
        Retrofit.Builder().baseUrl("https://api.learning-app.example/")
                .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
                .create(AuthService::class.java)
    }


    // client(get()) resolves the single OkHttpClient above.
    factory<AuthenticatedService> {
        Retrofit.Builder().baseUrl("https://api.learning-app.example/")
                .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(get())
                .build()
                .create(AuthenticatedService::class.java)
    }

}
