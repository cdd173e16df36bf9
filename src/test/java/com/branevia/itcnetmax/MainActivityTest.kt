/*
 * Drives MainActivity against MockApi and the real SubscriptionCheckService, V2rayController and
 * MyFirebaseMessagingService. Each test builds the screen with setup, then acts through clicks, a
 * started service or a pushed message, and checks text, drawable resource ids and stored
 * preferences. sheet looks up a bottom sheet by the tag MainActivity passes to show, and returns
 * null once the sheet is removed.
 */
package com.branevia.itcnetmax

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branevia.itcnetmax.notifications.MyFirebaseMessagingService
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.messaging.RemoteMessage
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : AppTest() {
    /**
     * One server entry. Its name, server_id, flag and connection become the stored serverName,
     * serverId, serverFlag and Connection.
     */
    private val frankfurt = """{"name":"Frankfurt","country":"DE","flag":"de.png","isForGame":true,"isForTrial":true,"quality":"good","connection":"vless://de","server_id":"de-1"}"""

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.sheet(tag: String) = supportFragmentManager.findFragmentByTag(tag) as BottomSheetDialogFragment?

    @Test
    fun remainingTimeFromTheServiceIsShownWithItsUnit() {
        val main = main()
        // MainActivity's onCreate started the service. The test builds it by hand so that its work
        // runs on the test's looper.
        val started = shadowOf(app).nextStartedService!!
        assertEquals(SubscriptionCheckService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SubscriptionCheckService::class.java, started).create()
        // Each pair traces one unit. 3*86400+100 = 259300 s shows 3 days, 7300 s shows 2 hours
        // (7300/3600 is about 2.03), 300 s shows 5 minutes and 30 s shows 30 seconds. The count is
        // the whole number of the largest unit that fits.
        for ((seconds, shown) in listOf(3 * 86400L + 100 to "3 days remaining", 7300L to "2 hours remaining",
            300L to "5 minutes remaining", 30L to "30 seconds remaining")) {
            expireIn(seconds)
            // One second of looper time lets the service broadcast again, and the receiver
            // rewrites remaining_days.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(shown, main.text(R.id.remaining_days))
        }
        service.destroy()
    }

    @Test
    fun chosenServerIsStoredBroadcastAndShownAgainOnTheNextStartAndTheListOutlivesARotation() {
        MockApi.answer("servers", """{"success":true,"data":[$frankfurt]}""")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().click(R.id.choose_server)
        settle { screen.get().sheet("server_list")?.dialog?.isShowing == true }
        // recreate stands for a rotation. The fragment manager must restore the sheet, and the
        // sheet must still show its list.
        val main = screen.recreate().get()
        settle { main.sheet("server_list")?.dialog?.isShowing == true }
        val list = main.sheet("server_list")!!.requireView() as RecyclerView
        settle { list.childCount == 1 }
        // Tapping the single row must store the server, dismiss the sheet and update server_name
        // on the recreated screen.
        list.getChildAt(0).performClick()
        settle { main.sheet("server_list") == null }

        val stored = prefs("ServerPreferences")
        assertEquals(listOf("Frankfurt", "de-1", "de.png", "vless://de"),
            listOf("serverName", "serverId", "serverFlag", "Connection").map { stored.getString(it, null) })
        assertEquals("Frankfurt", main.text(R.id.server_name))
        // A new screen reads the same keys through showServer.
        assertEquals("Frankfurt", main().text(R.id.server_name))
    }

    @Test
    fun noServersShowsAMessage() {
        MockApi.answer("servers", """{"success":true,"data":[]}""")
        val main = main()
        // An empty data array is handled like a failed call: a toast appears and no sheet opens.
        main.click(R.id.choose_server)
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.no_serversfound), ShadowToast.getTextOfLatestToast())
        assertNull(main.sheet("server_list"))
    }

    @Test
    fun connectionButtonStartsAndStopsTheChosenServer() {
        val main = main()
        // With no Connection stored, the tap only shows a toast, and the state stays DISCONNECTED.
        main.click(R.id.connection_btn)
        assertEquals(app.getString(R.string.select_your_server), ShadowToast.getTextOfLatestToast())
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())

        // These are the two keys MainActivity reads: serverName as the name and Connection as the
        // config.
        prefs("ServerPreferences").edit().putString("serverName", "Frankfurt").putString("Connection", "vless://de").commit()
        main.click(R.id.connection_btn)
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())
        assertEquals(app.getString(R.string.connected_str), main.text(R.id.connected_str))
        // createdFromResId shows which drawable setBackgroundResource applied.
        assertEquals(R.drawable.connect_btn, shadowOf(main.findViewById<ImageView>(R.id.connection_btn).background).createdFromResId)

        main.click(R.id.connection_btn)
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        assertEquals(app.getString(R.string.connection_btn), main.text(R.id.connected_str))
    }

    @Test
    fun accountMenuOpensWithTheProfile() {
        // max_devices 3 becomes "Limited 3 accounts" with the English strings.
        MockApi.answer("profile", """{"success":true,"data":{"id":"1","username":"alice","isTest":false,"expiration_date":"x","max_devices":3,"note":null,"created":"x","updated":"x"}}""")
        val main = main()
        main.click(R.id.menu_button)
        settle { main.sheet("account_menu")?.view != null }
        val menu = main.sheet("account_menu")!!.requireView()
        assertEquals("alice", menu.findViewById<TextView>(R.id.acc_username).text.toString())
        assertEquals("Limited 3 accounts", menu.findViewById<TextView>(R.id.number_of_accounts).text.toString())

        MockApi.cut("profile")
        // dismissNow removes the first sheet immediately, so the failed second tap is judged only
        // by its toast.
        main.sheet("account_menu")!!.dismissNow()
        main.click(R.id.menu_button)
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.err_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pushedNotificationIsFlaggedShownAndMarkedRead() {
        val main = main()
        val bell = main.findViewById<ImageView>(R.id.btn_show_dialog)
        // With no notification_read stored, the plain bell shows.
        assertEquals(R.drawable.notification, shadowOf(bell.drawable).createdFromResId)
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("sender").addData("title", "Hello").addData("content", "News").build())
        // Five rounds give the service's broadcast time to reach notificationReceiver.
        settle(rounds = 5)
        assertEquals(R.drawable.notify_is_on, shadowOf(bell.drawable).createdFromResId)

        main.click(R.id.btn_show_dialog)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Hello", dialog.text(R.id.title))
        assertEquals("News", dialog.text(R.id.txt_message))
        // The dialog shows the timestamp exactly as the service stored it.
        assertEquals(prefs().getString("notification_timestamp", null), dialog.text(R.id.txt_date_time))
        // Opening the dialog marks the notification read and restores the bell before the dialog
        // is closed.
        assertEquals(true, prefs().getBoolean("notification_read", false))
        assertEquals(R.drawable.notification, shadowOf(bell.drawable).createdFromResId)
        dialog.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun expireScreenOpensWithItsLayout() {
        val expire = Robolectric.buildActivity(ExpireActivity::class.java).setup().get()
        // The first child of the content root is the inflated layout, and that layout's first
        // child must show account_expired.
        val layout = expire.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(app.getString(R.string.account_expired), (layout.getChildAt(0) as TextView).text.toString())
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
}
