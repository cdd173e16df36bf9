/*
 * Profile payload; the snake_case names mirror JSON keys, and note may be null.
 */
package com.branevia.itcnetmax.api

data class ProfileData(
	val id: String,
	val username: String,
	val isTest: Boolean,
	val expiration_date: String,
	val max_devices: Int,
	val note: String?,
	val created: String,
	val updated: String
)
