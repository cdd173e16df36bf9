/*
 * Wrapper for getServers; data is null, not empty, when the body omits it.
 */
package com.branevia.itcnetmax.api

data class ServerListResponse(
	val success: Boolean,
	val data: List<ServerData>?
)
