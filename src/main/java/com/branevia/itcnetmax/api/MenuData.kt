/*
 * Holds three menu strings; the capitalized field names match the JSON keys Gson reads.
 */
package com.branevia.itcnetmax.api

data class MenuData(
	val Bot: String,
	val Channel: String,
	val Support: String
)
