/*
 * Wrapper for getProfile; data is null when the body omits it.
 */
package com.branevia.itcnetmax.api

data class ProfileResponse(
	val success: Boolean,
	val data: ProfileData?
)
