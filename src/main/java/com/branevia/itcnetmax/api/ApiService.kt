/*
 * Retrofit endpoint declarations: each method returns an unexecuted Call, and POST bodies are
 * plain string maps sent as JSON.
 */
package com.branevia.itcnetmax.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
	@POST("getDeviceId")
	fun registerDevice(
		@Body body: Map<String, String>
	): Call<DeviceResponse>
	
	@POST("updateDevice")
	fun sendDeviceToken(
		@Body body: Map<String, String>
	): Call<Void>
	
	@POST("login")
	fun login(
		@Body body: Map<String, String>
	): Call<LoginResponse>
	
	@POST("logout")
	fun logout(): Call<Void>
	
	@GET("profile")
	fun getProfile(): Call<ProfileResponse>
	
	@GET("menu")
	fun getMenuLinks(): Call<MenuResponse>
	
	@GET("servers")
	fun getServers(): Call<ServerListResponse>
	
	@POST("trial")
	fun getTrialAccount(
		@Body body: Map<String, String>
	): Call<TestAccountResponse>
}
