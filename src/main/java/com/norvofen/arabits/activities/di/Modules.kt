/*
 * Registers the activities feature with Koin: Retrofit service interfaces, the repositories that
 * use them, helper utilities and the screens' view models. Each Retrofit definition builds its own
 * client from the same base URL, Moshi converter, coroutine call adapter and the container's
 * OkHttpClient. Every get() is resolved by type when a definition is first requested, not when the
 * module loads, so a missing binding fails only at injection time.
 */
package com.norvofen.arabits.activities.di

import android.content.Context
import com.norvofen.arabits.activities.ActivitiesViewModel
import com.norvofen.arabits.activities.ResultsViewModel
import com.norvofen.arabits.activities.network.ActivitiesRepository
import com.norvofen.arabits.activities.network.BitsService
import com.norvofen.arabits.activities.network.cache.CacheUtility
import com.norvofen.arabits.activities.network.cache.FileDownloadService
import com.norvofen.arabits.activities.network.conversation.ConversationRepository
import com.norvofen.arabits.activities.network.conversation.ConversationService
import com.norvofen.arabits.activities.network.conversation.ParagraphQuestionRepository
import com.norvofen.arabits.activities.network.conversation.ParagraphQuestionService
import com.norvofen.arabits.activities.network.guidedconversation.GuidedConversationRepository
import com.norvofen.arabits.activities.network.guidedconversation.GuidedConversationService
import com.norvofen.arabits.activities.network.pronounce.PronounceRepository
import com.norvofen.arabits.activities.network.writing.WritingAndPronunciationService
import com.norvofen.arabits.activities.network.writing.WritingRepository
import com.norvofen.arabits.activities.util.GIFUtils
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.conversation.ConversationViewModel
import com.norvofen.arabits.activities.view.guidedconversation.GuidedConversationViewModel
import com.norvofen.arabits.activities.view.paragraphquestion.ParagraphQuestionViewModel
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import com.norvofen.arabits.base.utils.kotlinMoshi
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Must be passed to the Koin start-up module list before any of these types are injected.
 */
val activitiesModule = module {
    // A factory builds a new Retrofit instance and service proxy on each resolution; a repository
    // declared as single keeps the one it received at creation.
    factory<WritingAndPronunciationService> {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(WritingAndPronunciationService::class.java)
    }

    // One instance for the app's lifetime; its three arguments are matched to constructor
    // parameters by type, so two parameters of the same type would both receive the same binding.
    single {
        WritingRepository(get(), get(), get())
    }

    // A factory, so each caller gets its own QuestionSoundsUtil built on the container's Context.
    factory {
        QuestionSoundsUtil(get<Context>())
    }

    single {
        PronounceRepository(get(), get(), get())
    }

    single {
        // Uses the same OkHttpClient as the Retrofit services, so downloads share that client's
        // configuration.
        GIFUtils(get<OkHttpClient>())
    }

    factory<BitsService> {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(BitsService::class.java)
    }
    single {
        ActivitiesRepository(get(), get(), get())
    }
    // viewModel scopes each instance to the requesting owner's ViewModelStore, so it survives
    // configuration changes instead of being rebuilt per injection.
    viewModel { ActivitiesViewModel(get(), get(), get()) }
    viewModel { ResultsViewModel(get(), get()) }

    //Conversation
    viewModel { ConversationViewModel(get(), get()) }
    single { ConversationRepository(get(), get(), get()) }
    factory<ConversationService> {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(ConversationService::class.java)
    }

    //Download
    single {
        // A single, so all callers share one cache helper and whatever state it holds.
        CacheUtility(get(), get(), get())
    }

    // Unlike the other services this is a single, so one FileDownloadService proxy is reused; its
    // bound type is inferred from the return type of create().
    single {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(FileDownloadService::class.java)
    }

    //Paragraph & Question
    viewModel { ParagraphQuestionViewModel(get(), get()) }
    single { ParagraphQuestionRepository(get(), get(), get()) }
    // Follows the same per-resolution Retrofit pattern as the other factory services.
    factory<ParagraphQuestionService> {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(ParagraphQuestionService::class.java)
    }

    //Guided Conversation
    viewModel { GuidedConversationViewModel(get(), get()) }
    single { GuidedConversationRepository(get(), get(), get()) }
    // Follows the same per-resolution Retrofit pattern, consumed by GuidedConversationRepository
    // above.
    factory<GuidedConversationService> {
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(MoshiConverterFactory.create(kotlinMoshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(get<OkHttpClient>())
            .build().create(GuidedConversationService::class.java)
    }
}
