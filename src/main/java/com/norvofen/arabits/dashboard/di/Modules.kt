/*
 * Registers with Koin how the dashboard's prompt utility, web services, course repository and
 * course view model are built. Each constructor argument is resolved by type from the graph, and
 * both services use the same Retrofit setup.
 */
package com.norvofen.arabits.dashboard.di

import android.content.Context
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.utils.kotlinMoshi
import com.norvofen.arabits.base.version.VersionService
import com.norvofen.arabits.dashboard.CourseViewModel
import com.norvofen.arabits.dashboard.network.CourseRepository
import com.norvofen.arabits.dashboard.network.CourseService
import com.norvofen.arabits.dashboard.utils.PromptPendingInterruptedAssessmentUtil
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

val coursesModule = module {
    single {
        PromptPendingInterruptedAssessmentUtil(
            get<Context>(),
            get<Prefs>()
        )
    }
    // One VersionService is kept for the app's lifetime, and its HTTP client is taken from the
    // Koin graph.
    single {
        Retrofit.Builder()
            .baseUrl("https://arabits.curiolearn.com/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get())
            .build()
            .create(VersionService::class.java)
    }
    // Unlike the version service, a new Retrofit and CourseService are built each time this type
    // is requested.
    factory<CourseService> {
        Retrofit.Builder()
            .baseUrl("https://arabits.curiolearn.com/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get())
            .build()
            .create(CourseService::class.java)
    }
    // Its three arguments are resolved by type, so the graph must hold one match for each.
    single { CourseRepository(get(), get(), get()) }
    viewModel { CourseViewModel(get(), get(), get(),get()) }

}
