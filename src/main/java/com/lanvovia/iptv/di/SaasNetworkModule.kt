/*
 * Builds the singleton chain for the account service: Moshi and an OkHttp client feed one Retrofit
 * instance, and that instance creates SaasApi. Hilt supplies each provider's arguments from the
 * others here.
 */
package com.lanvovia.iptv.di

import com.lanvovia.iptv.BuildConfig
import com.lanvovia.iptv.data.saas.SaasApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object SaasNetworkModule {

    @Provides @Singleton
    fun provideSaasMoshi(): Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    @Provides @Singleton
    fun provideSaasOkHttp(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Provides @Singleton
    fun provideSaasRetrofit(moshi: Moshi, ok: OkHttpClient): Retrofit {
        // Trimming then appending guarantees exactly one trailing slash, which Retrofit's baseUrl
        // requires. The system property saas.baseUrl points a run at another account service.
        val base = (System.getProperty("saas.baseUrl") ?: BuildConfig.SAAS_API_BASE_URL).trimEnd('/') + "/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(ok)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    @Provides @Singleton
    fun provideSaasApi(retrofit: Retrofit): SaasApi = retrofit.create(SaasApi::class.java)
}
