/*
 * Runs the startup screen. On create it starts a menu-link fetch, shows a loading animation, logs
 * the messaging token and registers the device with the server. Registration sends the Android ID,
 * plus the messaging token when one is available, and compares the returned server id with the one
 * saved in AppPrefs. If they match and a language is already saved, it opens LoginActivity
 * directly; otherwise it shows the language buttons, and a choice saves the language, applies the
 * locale and opens LoginActivity. A failed registration retries every five seconds through a
 * main-looper handler, which onDestroy clears.
 */
package com.branevia.itcnetmax

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.branevia.itcnetmax.api.ApiService
import com.branevia.itcnetmax.api.DeviceResponse
import com.branevia.itcnetmax.api.MenuResponse
import com.branevia.itcnetmax.api.RetrofitClient
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntroActivity : BaseActivity() {

    /**
     * AppPrefs store that the menu-link callback writes to; it must be assigned before
     * fetchMenuLinks runs, which the order in onCreate ensures.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var btnPersian: ImageView
    private lateinit var btnEnglish: ImageView
    private lateinit var connectWorld: TextView
    private lateinit var chooseLang: TextView
    private lateinit var loadingGif: ImageView

    private lateinit var apiService: ApiService

    /**
     * Posts retries on the UI thread, so checkAndProceed and the Toast run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val retryInterval: Long = 5000

    /**
     * Set on the first goToLogin call, so later calls from a button tap or a server response
     * cannot start a second LoginActivity.
     */
    private var isNavigatingToLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        apiService = RetrofitClient.getInstance().create(ApiService::class.java)

        sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        // Runs independently of device registration; its result only fills AppPrefs and never
        // gates navigation.
        fetchMenuLinks()

        loadingGif = findViewById(R.id.loadingGif)
        Glide.with(this).asGif().load(R.drawable.loading).into(loadingGif)
        loadingGif.visibility = ImageView.VISIBLE

        btnPersian = findViewById(R.id.btnPersian)
        btnEnglish = findViewById(R.id.btnEnglish)
        connectWorld = findViewById(R.id.connect_world)
        chooseLang = findViewById(R.id.choose_lang)

        // Only logs the token; registration requests the token again on its own.
        getFCMToken()

        checkAndProceed()
    }
    private fun getFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM", "Failed to get token", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result

            Log.d("FCM Token", token ?: "Token is null")
        }
    }

    private fun checkAndProceed() {
        // Read fresh on every attempt, so each retry compares against the latest saved id and
        // language.
        val storedId = getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("device_server_id", null)
        val languageSelected = getSharedPreferences("LanguagePrefs", MODE_PRIVATE).getString("language", null)
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        sendDeviceIdToServer(deviceId, storedId, languageSelected)
    }


    private fun enableLanguageSelection() {
        btnPersian.isEnabled = true
        btnEnglish.isEnabled = true
        btnEnglish.visibility = View.VISIBLE
        btnPersian.visibility = View.VISIBLE
        connectWorld.visibility = View.VISIBLE
        chooseLang.visibility = View.VISIBLE

        btnPersian.setOnClickListener { selectLanguage("fa") }
        btnEnglish.setOnClickListener { selectLanguage("en") }

        loadingGif.visibility = ImageView.GONE
    }

    private fun selectLanguage(language: String) {
        val sharedPreferences = getSharedPreferences("LanguagePrefs", MODE_PRIVATE)
        sharedPreferences.edit().putString("language", language).apply()

        // setLocale saves the same language key again before updating the resources.
        setLocale(language)
        goToLogin()
    }

    private fun setLocale(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // Changes only the base context's resources, so views already inflated keep their old
        // text; the screens opened after this use the new locale.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        // ذخیره زبان
        val sharedPreferences = getSharedPreferences("LanguagePrefs", MODE_PRIVATE)
        sharedPreferences.edit().putString("language", language).apply()
    }


    /**
     * If the token task fails, the device is still registered, with only device_id in the map.
     */
    private fun sendDeviceIdToServer(deviceId: String, storedId: String?, languageSelected: String?) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val deviceToken = if (task.isSuccessful) {
                task.result
            } else {
                null
            }

            val deviceData = mutableMapOf<String, String>(
                "device_id" to deviceId
            )

            if (deviceToken != null) {
                deviceData["device_token"] = deviceToken
            }

            val apiService = RetrofitClient.getInstance().create(ApiService::class.java)
            val call = apiService.registerDevice(deviceData)

            call.enqueue(object : Callback<DeviceResponse> {
                override fun onResponse(
                    call: Call<DeviceResponse>,
                    response: Response<DeviceResponse>
                ) {
                    // A successful response with a null data id reaches neither branch, so no
                    // navigation and no retry happen.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val serverId = response.body()?.data?.id
                        serverId?.let {
                            handleDeviceIdResponse(it, storedId, languageSelected)
                        }
                    } else {
                        Log.e("IntroActivity", "خطا در دریافت پاسخ از سرور")
                        // Both a non-success reply and a transport failure lead to the same
                        // five-second retry, which repeats until a success arrives.
                        retryFetchingDeviceId()
                    }
                }

                override fun onFailure(call: Call<DeviceResponse>, t: Throwable) {
                    Log.e("IntroActivity", "خطا در ارسال درخواست به سرور", t)
                    retryFetchingDeviceId()
                }
            })
        }
    }


    private fun fetchMenuLinks() {
        val call = apiService.getMenuLinks()

        call.enqueue(object : Callback<MenuResponse> {
            override fun onResponse(call: Call<MenuResponse>, response: Response<MenuResponse>) {
                // On success, the bot, channel and support links are stored under menu_bot,
                // menu_channel and menu_support; checkNotNull throws if success is true but data
                // is absent.
                if (response.isSuccessful && response.body()?.success == true) {
                    val menuData = response.body()?.data
                    sharedPreferences.edit().apply {
                        checkNotNull(menuData)
                        putString("menu_bot", menuData.Bot)
                        putString("menu_channel", menuData.Channel)
                        putString(
                            "menu_support", menuData.Support
                        )
                    }.apply()

                    Log.d("Intro_MenuLinks", "Menu links fetched and stored.")
                } else {
                    Log.e("Intro_MenuLinks", "Failed to fetch menu links.")
                }
            }

            override fun onFailure(call: Call<MenuResponse>, t: Throwable) {
                Log.e("MenuLinks", "Error fetching menu links", t)
            }
        })
    }


    /**
     * Decides the next screen. For example, storedId "42", serverId "42" and language "en" leads
     * to login. A first run (storedId null) or a changed id saves the new id and always shows the
     * language choice, even when a language is already saved.
     */
    fun handleDeviceIdResponse(serverId: String, storedId: String?, languageSelected: String?) {
        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        if (storedId == serverId) {
            Log.d("IntroActivity", "Device ID تغییری نکرده است: $serverId")
            if (languageSelected != null) {
                goToLogin()
            } else {
                enableLanguageSelection()  // زبان انتخاب نشده باشد، فعالسازی زبان
            }
        } else {
            sharedPreferences.edit().putString("device_server_id", serverId).apply()
            Log.d("IntroActivity", "Device ID تغییر کرد و مقدار جدید ذخیره شد: $serverId")
            enableLanguageSelection()  // فعالسازی زبان انتخاب
        }
        // Hides the spinner on every path; enableLanguageSelection also hides it.
        loadingGif.visibility = ImageView.GONE
    }

    /**
     * Each call posts one delayed retry, which runs checkAndProceed and so sends a new
     * registration request.
     */
    fun retryFetchingDeviceId() {
        // A request that fails after this activity is destroyed schedules nothing.
        if (isDestroyed) return
        // نمایش پیام خطا به کاربر
        Toast.makeText(this, "خطا در دریافت Device ID. تلاش مجدد در ۵ ثانیه...", Toast.LENGTH_SHORT).show()

        // تلاش مجدد پس از ۵ ثانیه
        handler.postDelayed({
            // Re-reads both preference stores and the Android ID before sending again.
            checkAndProceed()
        }, retryInterval)
    }

    private fun goToLogin() {
        if (isNavigatingToLogin) return
        isNavigatingToLogin = true

        // به صفحه لاگین بروید
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Removes the intro screen from the back stack, so pressing back from login does not
        // return here.
        finish() // بستن IntroActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending retry so checkAndProceed never runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
