/*
 * Builds the main screen from stored preferences and live broadcasts, and sends taps either to the
 * API or to V2rayController. onCreate must bind every lateinit view before it registers the three
 * receivers and calls showServer, showConnectionState and updateNotificationIcon, because each of
 * those writes to the views. The receivers redraw the remaining time, the chosen server and the
 * notification bell when other components broadcast, and onDestroy unregisters them. The server
 * list and the profile are fetched from the API, and each opens a bottom sheet on success or shows
 * a toast otherwise. The connection button reads the ServerPreferences keys that the server sheet
 * writes.
 */
package com.branevia.itcnetmax

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.branevia.itcnetmax.api.ApiService
import com.branevia.itcnetmax.api.ProfileResponse
import com.branevia.itcnetmax.api.RetrofitClient
import com.branevia.itcnetmax.api.ServerListResponse
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The main screen: remaining time, server choice, connection, account menu and notifications.
 */
class MainActivity : BaseActivity() {
    private lateinit var apiService: ApiService
    /**
     * AppPrefs holds the notification keys that updateNotificationIcon and showNotificationDialog
     * read.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var remainingDays: TextView
    private lateinit var serverName: TextView
    private lateinit var serverFlag: ImageView
    private lateinit var connectionBtn: ImageView
    private lateinit var connectedStr: TextView
    private lateinit var btnShowDialog: ImageView

    // SubscriptionCheckService sends "<number> <D|H|M|S>".
    private val subscriptionReceiver = object : BroadcastReceiver() {
        // The method splits on the first space, so "3 D" gives "3" plus the days string. Any unit
        // other than D, H or M falls to seconds, and so does a value with no space, such as "30",
        // which shows as "30" plus the seconds string.
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra is ignored, and the previous text stays.
            val remaining = intent.getStringExtra("remaining_time") ?: return
            val unit = when (remaining.substringAfter(' ')) {
                "D" -> R.string.days_remaining
                "H" -> R.string.hours_remaining
                "M" -> R.string.minute_remaining
                else -> R.string.second_remaining
            }
            remainingDays.text = remaining.substringBefore(' ') + " " + getString(unit)
        }
    }

    /**
     * Re-reads ServerPreferences each time another component reports that the chosen server
     * changed.
     */
    private val serverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showServer()
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateNotificationIcon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs BaseActivity's locale step before setContentView, so the layout
        // inflates with the stored language.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        apiService = RetrofitClient.getInstance().create(ApiService::class.java)

        remainingDays = findViewById(R.id.remaining_days)
        serverName = findViewById(R.id.server_name)
        serverFlag = findViewById(R.id.server_flag)
        connectionBtn = findViewById(R.id.connection_btn)
        connectedStr = findViewById(R.id.connected_str)
        btnShowDialog = findViewById(R.id.btn_show_dialog)

        register(subscriptionReceiver, "com.branevia.itcnetmax.SUBSCRIPTION_UPDATE")
        register(serverReceiver, "com.branevia.itcnetmax.UPDATE_SERVER_INFO")
        register(notificationReceiver, "com.branevia.itcnetmax.NEW_NOTIFICATION")
        // startService runs on every onCreate, including after a rotation. If the service is
        // already running, it receives another start command instead of a second instance being
        // created.
        startService(Intent(this, SubscriptionCheckService::class.java))

        // These three calls draw the screen from stored state. Later changes arrive through the
        // receivers or the click handlers.
        showServer()
        showConnectionState()
        updateNotificationIcon()

        findViewById<View>(R.id.choose_server).setOnClickListener { loadServers() }
        connectionBtn.setOnClickListener { toggleConnection() }
        findViewById<View>(R.id.menu_button).setOnClickListener { openAccountMenu() }
        btnShowDialog.setOnClickListener { showNotificationDialog() }
    }

    private fun register(receiver: BroadcastReceiver, action: String) {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to the screen.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun loadServers() {
        // The call is asynchronous, and Retrofit delivers the callback on the main thread, so the
        // sheet and the toast are shown from there.
        apiService.getServers().enqueue(object : Callback<ServerListResponse> {
            override fun onResponse(
                call: Call<ServerListResponse>, response: Response<ServerListResponse>
            ) {
                val servers = response.body()?.data
                // A sheet opens only when the HTTP call succeeded, the body's success flag is true
                // and the list has at least one entry. An empty list, a false flag or an HTTP
                // error gives the same toast as a network failure.
                if (response.isSuccessful && response.body()?.success == true && !servers.isNullOrEmpty()) {
                    ServerListBottomSheet(servers, this@MainActivity)
                        .show(supportFragmentManager, "server_list")
                } else {
                    showToast(getString(R.string.no_serversfound))
                }
            }

            override fun onFailure(call: Call<ServerListResponse>, t: Throwable) {
                showToast(getString(R.string.no_serversfound))
            }
        })
    }

    // The server chosen in ServerListBottomSheet, read from the keys it stores.
    private fun showServer() {
        val serverPrefs = getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE)
        // The elvis return runs before the assignment. With no stored name, the method leaves the
        // layout's default text and flag untouched.
        serverName.text = serverPrefs.getString("serverName", null) ?: return
        // The flag URL is FLAGS_URL plus the stored file name, for example "de.png". A missing
        // name loads FLAGS_URL alone, and any failed load shows the placeholder.
        Glide.with(this).load(ServerListBottomSheet.FLAGS_URL + serverPrefs.getString("serverFlag", ""))
            .placeholder(R.drawable.ic_placeholder_flag).error(R.drawable.ic_placeholder_flag)
            .into(serverFlag)
    }

    private fun toggleConnection() {
        // Only CONNECTED leads to a stop. Any other state the controller reports leads to a start
        // attempt.
        if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(this)
        } else {
            val serverPrefs = getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE)
            val connection = serverPrefs.getString("Connection", null)
            // Connection holds the config string stored by the server sheet. Without it, nothing
            // starts and the user is asked to choose a server.
            if (connection == null) {
                showToast(getString(R.string.select_your_server))
                return
            }
            // The stored server name, or an empty string if none is stored, is passed along with
            // the config.
            V2rayController.startV2ray(this, serverPrefs.getString("serverName", ""), connection)
        }
        // Redraws from the state the controller reports right after the start or stop call.
        showConnectionState()
    }

    private fun showConnectionState() {
        val connected =
            V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED
        connectionBtn.setBackgroundResource(if (connected) R.drawable.connect_btn else R.drawable.diconnect_btn)
        connectedStr.setText(if (connected) R.string.connected_str else R.string.connection_btn)
    }

    /**
     * The profile is fetched again on every tap. The sheet receives the username and a
     * device-limit line built from two strings around max_devices, for example "Limited 3
     * accounts".
     */
    private fun openAccountMenu() {
        apiService.getProfile().enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                val profile = response.body()?.data
                if (response.isSuccessful && response.body()?.success == true && profile != null) {
                    val menu = BottomSheetMenuFragment()
                    menu.arguments = Bundle().apply {
                        putString("username", profile.username)
                        putString(
                            "maxDevices",
                            getString(R.string.limited) + " " + profile.max_devices + " " + getString(R.string.accounts)
                        )
                    }
                    menu.show(supportFragmentManager, "account_menu")
                } else {
                    showToast(getString(R.string.err_connection))
                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                showToast(getString(R.string.err_connection))
            }
        })
    }

    // MyFirebaseMessagingService stores one notification and sets notification_read to false.
    private fun updateNotificationIcon() {
        // The default of true means that a missing flag shows the plain bell. Only a stored false
        // shows the unread icon.
        val unread = !sharedPreferences.getBoolean("notification_read", true)
        btnShowDialog.setImageResource(if (unread) R.drawable.notify_is_on else R.drawable.notification)
    }

    private fun showNotificationDialog() {
        // With no stored title, the tap does nothing, even if content is stored.
        val title = sharedPreferences.getString("notification_title", null) ?: return
        // The view is inflated with a null parent because the AlertDialog provides its own
        // container.
        val view = layoutInflater.inflate(R.layout.dialog_notification, null)
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.txt_message).text =
            sharedPreferences.getString("notification_content", "")
        view.findViewById<TextView>(R.id.txt_date_time).text =
            sharedPreferences.getString("notification_timestamp", "")
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // The notification is marked read as soon as the dialog appears, not when it closes. apply
        // updates the in-memory value at once, so updateNotificationIcon on the next line already
        // sees true.
        sharedPreferences.edit().putBoolean("notification_read", true).apply()
        updateNotificationIcon()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * These must stay paired with the registrations in onCreate, because unregisterReceiver throws
     * for a receiver that is not registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(subscriptionReceiver)
        unregisterReceiver(serverReceiver)
        unregisterReceiver(notificationReceiver)
    }
}
