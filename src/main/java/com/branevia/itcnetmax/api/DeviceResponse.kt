/*
 * Reply to registerDevice; data is null when the body omits it.
 */
package com.branevia.itcnetmax.api

data class DeviceResponse(
	val success: Boolean,
	val data: DeviceData?
)
