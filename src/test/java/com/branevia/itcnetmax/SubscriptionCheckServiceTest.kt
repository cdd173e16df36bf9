/*
 * Tests SubscriptionCheckService, which reads the stored "exp" expiry and broadcasts
 * SUBSCRIPTION_UPDATE with the remaining time as text. On expiry it must clear the user token,
 * stop the VPN, open LoginActivity in a fresh task and stop itself. remainingAt sets the expiry,
 * creates the service, advances the main looper one second and returns the latest broadcast's
 * text.
 */
package com.branevia.itcnetmax

import android.content.Intent
import android.os.Looper
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SubscriptionCheckServiceTest : AppTest() {
    /**
     * buildService(...).create() runs only onCreate. The lazy property delays that until a test
     * first touches the service.
     */
    private val service by lazy { Robolectric.buildService(SubscriptionCheckService::class.java).create().get() }

    // Waits for the next check after exp is set that many seconds ahead; returns what it broadcast.
    private fun remainingAt(seconds: Long): String? {
        expireIn(seconds)
        // Touching the property creates the service here, after expireIn, so it starts with the
        // new expiry already stored.
        service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(app).broadcastIntents.last { it.action == "com.branevia.itcnetmax.SUBSCRIPTION_UPDATE" }
            .getStringExtra("remaining_time")
    }

    @Test
    fun remainingTimeChangesUnitAtEachEdge() {
        // Each input sits on one side of a unit edge. For example, 3599 s gives "59 M" and 86399 s
        // gives "23 H", so values are cut down to whole units, not rounded up.
        assertEquals(listOf("59 S", "1 M", "59 M", "1 H", "23 H", "1 D", "2 D"),
            listOf(59L, 60, 3599, 3600, 86399, 86400, 2 * 86400).map(::remainingAt))
    }

    @Test
    fun expiredSubscriptionStopsTheVpnLogsOutAndOpensLogin() {
        prefs().edit().putString("user_token", "tok").commit()
        V2rayController.startV2ray(app, "Frankfurt", "vless://de")
        // Minus 10 seconds means the subscription has already expired when the first check runs.
        remainingAt(-10)

        assertNull(prefs().getString("user_token", null))
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        val login = nextActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun noStoredExpiryNeverLogsOut() {
        prefs().edit().putString("user_token", "tok").commit()
        service
        // Three seconds of looper time pass with no exp stored. The token must survive and no
        // activity may be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("tok", prefs().getString("user_token", null))
        assertNull(nextActivity())
    }
}
