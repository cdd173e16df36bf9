/*
 * Server list entry; being Serializable lets it be passed in an Intent or Bundle.
 */
package com.branevia.itcnetmax.api

data class ServerData(
	val name: String,
	val country: String,
	val flag: String,
	val isForGame: Boolean,
	val isForTrial: Boolean,
	val quality: String,
	val connection: String,
	val server_id: String
) : java.io.Serializable
