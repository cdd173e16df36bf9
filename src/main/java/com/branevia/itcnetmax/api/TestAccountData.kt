/*
 * Holds one test account's login, expiry, test flag and device id.
 */
package com.branevia.itcnetmax.api

data class TestAccountData(
    val username: String,
    val password: String,
    val expiration_date: String,
    val isTest: Boolean,
    val device_id: String
)
