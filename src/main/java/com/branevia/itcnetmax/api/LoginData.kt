/*
 * Login payload holding the session token plus trial and expiry flags.
 */
package com.branevia.itcnetmax.api

data class LoginData(
	val isTrial: Boolean,
	val isExpired: Boolean,
	val exp: Long,
	val token: String
)
