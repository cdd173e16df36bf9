package com.branevia.itcnetmax.api

/**
 * The server's id for this device, carried as the data of DeviceResponse.
 */
data class DeviceData(
	val id: String
)
