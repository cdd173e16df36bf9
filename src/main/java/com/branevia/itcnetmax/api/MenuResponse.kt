/*
 * Wrapper for getMenuLinks; a missing data object parses as null.
 */
package com.branevia.itcnetmax.api

data class MenuResponse(
	val success: Boolean,
	val data: MenuData?
)
