/*
 * Builds the single Retrofit instance used to create the app's API services, backed by one lazily
 * built OkHttpClient. Each request first passes through an interceptor that adds an Accept header
 * and, when UserManager holds a non-blank token, a token header. It then passes through a logging
 * interceptor. The token is read on every request, so login and logout take effect without
 * rebuilding the client.
 */
package com.zentaro.jlb.app.api

import android.content.Context
import com.zentaro.jlb.app.base.AppGlobals
import com.zentaro.jlb.app.base.JinlebaoApplication
import com.zentaro.jlb.app.manager.UserManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // 日志
    private val logging = HttpLoggingInterceptor().apply {
        // At level NONE the logging interceptor records nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val commonHeaders = Interceptor { chain ->
        val builder = chain.request().newBuilder()
            .addHeader("Accept", "application/json")

        // 注入用户 Token
        val app: Context = try {
            // If reading AppGlobals.app throws, a newly constructed JinlebaoApplication is used as
            // the context instead.
            AppGlobals.app
        } catch (e: Throwable) {
            JinlebaoApplication()
        }
        val token = UserManager.getTokenSync(app)
        if (!token.isNullOrBlank()) {
            builder.addHeader("Authori-zation", "TOKEN_USER:$token")
        }

        chain.proceed(builder.build())
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(commonHeaders)
            .addInterceptor(logging)
            .build()
    }

    val retrofit: Retrofit by lazy {
        // The base URL comes from the jlb.api.baseUrl system property, with the default used
        // otherwise. Retrofit rejects a base URL that does not end in a slash.
        Retrofit.Builder()
            .baseUrl(System.getProperty("jlb.api.baseUrl", "https://api.example/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun resetOkHttpClient() {
        okHttpClient
    }
}
