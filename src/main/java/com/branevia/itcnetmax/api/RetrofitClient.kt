/*
 * Builds one lazily created Retrofit instance whose OkHttp client stamps every request with a
 * fixed User-Agent. When a token is saved in preferences, it also adds a bearer Authorization
 * header. The token is read again on each request, so saving or clearing it takes effect without
 * rebuilding the client.
 */
package com.branevia.itcnetmax.api

import android.content.Context
import com.branevia.itcnetmax.MyApplication
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
	private const val USER_AGENT = "ITCAPPAPI2025/1.0"
	private const val BASE_URL = "https://api-host.example/api/v1/"
	
	private var retrofit: Retrofit? = null
	
	private val authInterceptor = Interceptor { chain ->
		val original = chain.request()
		
		// گرفتن توکن از SharedPreferences
		val prefs = MyApplication.appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
		// A missing key yields the empty default, which skips the Authorization header.
		val token = prefs.getString("user_token", "")
		
		val builder = original.newBuilder()
			.header("User-Agent", USER_AGENT)
			
		
		// افزودن توکن اگر ذخیره شده باشد
		if (token?.isNotEmpty() == true) {
			builder.header("Authorization", "Bearer $token")
		}
		
		chain.proceed(builder.build())
	}
	
	
	private val client = OkHttpClient.Builder()
		.addInterceptor(authInterceptor)
		.build()
	/**
	 * The system property api.base.url, when set, points the client at another server.
	 */
	@JvmStatic
	fun getInstance(): Retrofit {
		if (retrofit == null) {
			retrofit = Retrofit.Builder()
				.baseUrl(System.getProperty("api.base.url") ?: BASE_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build()
		}
		return retrofit!!
	}
}
