/*
 * Wrapper for the login reply; data is null when the body omits it.
 */
package com.branevia.itcnetmax.api

data class LoginResponse(
	val success: Boolean,
	val data: LoginData?
)
