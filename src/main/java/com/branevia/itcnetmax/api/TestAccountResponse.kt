/*
 * Pairs a success flag with test account data, which may be null.
 */
package com.branevia.itcnetmax.api

data class TestAccountResponse(
    val success: Boolean,
    val data: TestAccountData?
)
