/*
 * Checks the headers on RetrofitClient's requests over three getMenuLinks calls: with no token
 * stored, with an empty token and with "tok". All three must carry the same User-Agent, and only
 * the last may carry the Bearer header, so an empty token counts as no token.
 */
package com.branevia.itcnetmax

import com.branevia.itcnetmax.api.ApiService
import com.branevia.itcnetmax.api.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RetrofitClientTest : AppTest() {
    @Test
    fun everyRequestCarriesTheUserAgentAndTheTokenOnlyWhenStored() {
        val api = RetrofitClient.getInstance().create(ApiService::class.java)
        api.getMenuLinks().execute()
        prefs().edit().putString("user_token", "").commit()
        api.getMenuLinks().execute()
        prefs().edit().putString("user_token", "tok").commit()
        api.getMenuLinks().execute()

        assertEquals(List(3) { "ITCAPPAPI2025/1.0" }, MockApi.requests.map { it.getHeader("User-Agent") })
        assertNull(MockApi.requests[0].getHeader("Authorization"))
        assertNull(MockApi.requests[1].getHeader("Authorization"))
        assertEquals("Bearer tok", MockApi.requests[2].getHeader("Authorization"))
    }
}
