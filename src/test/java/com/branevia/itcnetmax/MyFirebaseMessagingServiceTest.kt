/*
 * Tests how MyFirebaseMessagingService handles data-only push messages and new push tokens,
 * checking the results in preferences, in broadcasts and in notifications. push builds a
 * RemoteMessage from key/value pairs and passes it straight to onMessageReceived. notified reads
 * the notifications posted through the shadowed NotificationManager. The service is created
 * lazily, on first use, so a test can write preferences before that happens.
 */
package com.branevia.itcnetmax

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.branevia.itcnetmax.notifications.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyFirebaseMessagingServiceTest : AppTest() {
    /**
     * setupService creates the service and runs onCreate.
     */
    private val service by lazy { Robolectric.setupService(MyFirebaseMessagingService::class.java) }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender").setData(mapOf(*data)).build())

    private fun notified() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun expireIsStoredAndANonNumberIgnored() {
        push("expire" to "1900000000")
        assertEquals(1900000000L, prefs().getLong("exp", 0))
        // "soon" is not a number, so the earlier expiry must stay rather than be cleared or reset
        // to 0.
        push("expire" to "soon")
        assertEquals(1900000000L, prefs().getLong("exp", 0))
    }

    @Test
    fun titleAndContentAreStoredBroadcastAndNotified() {
        // The permission is granted so that this test's check of the posted notification does not
        // depend on the runtime grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Hello", "content" to "News")
        assertEquals("Hello", prefs().getString("notification_title", null))
        assertEquals("News", prefs().getString("notification_content", null))
        // A new notification must be stored as unread.
        assertFalse(prefs().getBoolean("notification_read", true))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.branevia.itcnetmax.NEW_NOTIFICATION" })
        // single() fails on zero notifications as well as on more than one.
        assertEquals("Hello", shadowOf(notified().single()).contentTitle)
    }

    @Test
    fun expireWinsOverTitleAndContent() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // When expire arrives with a title and content, only expire is stored and nothing is
        // posted, even though the permission is granted.
        push("expire" to "1900000000", "title" to "Hello", "content" to "News")
        assertEquals(1900000000L, prefs().getLong("exp", 0))
        assertFalse(prefs().contains("notification_title"))
        assertTrue(notified().isEmpty())
    }

    @Test
    fun newTokenIsSentToTheServer() {
        prefs().edit().putString("user_token", "tok").commit()
        MockApi.answer("updateDevice", "{}")
        service.onNewToken("push-1")
        // The request may not be recorded right away, so the test waits until MockApi has one
        // before reading its body.
        settle { MockApi.sent("updateDevice").isNotEmpty() }
        assertEquals("""{"device_token":"push-1"}""", MockApi.sent("updateDevice")[0].body.readUtf8())
    }
}
