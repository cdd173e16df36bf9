/*
 * Serves as the login screen, skipping straight to MainActivity when a user token is already
 * stored. Otherwise the user either signs in with typed credentials or requests a trial account,
 * whose returned credentials are then passed through the same loginUser call. All persistent state
 * lives in the "AppPrefs" preferences: the token, its expiry, the device id and link keys. A
 * successful, unexpired login stores the token, posts the Firebase messaging token to the server
 * and opens MainActivity. Every error path ends in showError, which slides a message in and hides
 * it again two seconds later.
 */
package com.branevia.itcnetmax

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.branevia.itcnetmax.api.ApiService
import com.branevia.itcnetmax.api.LoginResponse
import com.branevia.itcnetmax.api.RetrofitClient
import com.branevia.itcnetmax.api.TestAccountResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    private lateinit var apiService: ApiService
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the latest slide animation so that a new error can cancel it mid-run.
     */
    private var currentAnimator: ObjectAnimator? = null
    /**
     * Holds the pending hide task so that a newer message can remove it before it fires.
     */
    private var hideErrorRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread where views may be
     * touched.
     */
    private val hideErrorHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("user_token", null) // بررسی توکن

        // Any non-empty token counts as logged in, and the stored "exp" is not checked here.
        // Returning before setContentView means the login layout is never inflated.
        if (!token.isNullOrEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        findViewById<LinearLayout>(R.id.getting_new_account).setOnClickListener {
            openTelegramLink("menu_bot")
        }
        apiService = RetrofitClient.getInstance().create(ApiService::class.java)

        val signInButton = findViewById<Button>(R.id.btn_signin)
        val testAccountButton = findViewById<Button>(R.id.btn_test_account)
        val txt_device_id = findViewById<TextView>(R.id.txt_device_id)
        // When no device id is stored, string concatenation shows the literal text "null".
        txt_device_id.text = "Your device id\n" + sharedPreferences.getString("device_server_id", null)

        signInButton.setOnClickListener {
            val username =
                findViewById<TextInputLayout>(R.id.username).editText?.text.toString().trim()
            val password =
                findViewById<TextInputLayout>(R.id.password).editText?.text.toString().trim()

            if (username.isEmpty() || password.isEmpty()) {
                showError(getString(R.string.enter_username_password))
                return@setOnClickListener
            }

            loginUser(username, password)
        }

        testAccountButton.setOnClickListener {
            getTestAccount()
        }
    }

    private fun openTelegramLink(key: String) {
        // "Null" works as the missing-link marker, so a stored value of exactly "Null" is also
        // treated as absent.
        val link = sharedPreferences.getString(key, "Null") ?: "Null"
        if (link != "Null") {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.setPackage("org.telegram.messenger")  // اطمینان از اینکه فقط تلگرام اجرا شود
            // The intent is first restricted to the named package. If startActivity throws, for
            // example because that app is not installed, the package is cleared so any handler for
            // the URI can open it.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                intent.setPackage(null)  // حذف محدودیت تلگرام و اجرای لینک در بروزر
                startActivity(intent)
            }
        } else {
            Log.e("LoginActivity_log", "$key link is not available.")
        }
    }

    private fun checkForTestAccount() {
        val deviceId = sharedPreferences.getString("device_server_id", null)
        if (deviceId != null) {
            getTestAccount()
        }
    }

    private fun getTestAccount() {
        // Without a stored device id, "E01" is shown and no request is sent.
        val deviceId = sharedPreferences.getString("device_server_id", null) ?: run {
            showError("E01")
            return
        }

        apiService.getTrialAccount(mapOf("device_id" to deviceId))
            .enqueue(object : Callback<TestAccountResponse> {
                override fun onResponse(
                    call: Call<TestAccountResponse>, response: Response<TestAccountResponse>
                ) {

                    // Both the HTTP status and the body's success flag must pass. A successful
                    // body with null data does nothing at all.
                    if (response.isSuccessful && response.body()?.success == true) {

                        // The device id is passed explicitly, so the login uses the same id as the
                        // trial request.
                        response.body()?.data?.let { data ->
                            loginUser(data.username, data.password.toString(), deviceId)
                        }
                    } else {
                        showError(getString(R.string.error_fetching_test_account))
                        Log.d("TestAccountError", response.toString())
                    }
                }

                override fun onFailure(call: Call<TestAccountResponse>, t: Throwable) {
                    showError(getString(R.string.err_connection))
                }
            })
    }

    private fun loginUser(username: String, password: String, deviceId: String? = null) {
        // device_id comes from the argument first, then from the stored value, then from "" when
        // neither exists.
        val body = mapOf(
            "username" to username,
            "password" to password,
            "device_id" to (deviceId ?: sharedPreferences.getString("device_server_id", "")!!)
        )

        apiService.login(body).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                Log.d("Login_data", response.body().toString())
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.let { data ->
                        if (!data.isExpired) {
                            Log.d("Loginisokay", data.toString())
                            // The token must be stored before leaving, because the next onCreate
                            // relies on it to skip login.
                            sharedPreferences.edit().putString("user_token", data.token)
                                .putLong("exp", data.exp).apply()
                            // The messaging token is fetched asynchronously and MainActivity
                            // starts without waiting for it. A failed fetch is skipped silently.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                val token = if (task.isSuccessful) task.result else null
                                if (token != null) {
                                    sendTokenToServer(token)
                                }
                            }
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            finish()
                        } else {
                            showError(getString(R.string.account_expired))
                        }
                    }
                } else {
                    // Non-2xx responses and a false success flag both show the invalid-credentials
                    // message.
                    showError(getString(R.string.invalid_username_password))
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showError(getString(R.string.err_connection))
            }
        })
    }

    private fun showError(message: String) {
        // If the current layout lacks this view, the error is only logged.
        val errorMessageView = findViewById<TextView?>(R.id.errorMessage)

        if (errorMessageView == null) {  // بررسی اینکه errorMessage در layout موجود است یا خیر
            Log.e("showError", "TextView با ID errorMessage یافت نشد!")
            return
        }
        // Reset animations and handlers before showing the new message
        currentAnimator?.cancel()
        // Without this, an earlier message's timer could hide the new one after less than two
        // seconds.
        hideErrorRunnable?.let { hideErrorHandler.removeCallbacks(it) }
        errorMessageView.text = message
        errorMessageView.visibility = View.VISIBLE
        // Slide the error message into view from the bottom
        val slideInAnimator =
            ObjectAnimator.ofFloat(errorMessageView, "translationY", 200f, 0f).apply {
                duration = 500
                start()
            }
        // For example, the view starts 200 px below its place and reaches 0 after 500 ms.
        currentAnimator = slideInAnimator
        // Set a runnable to hide the error message after 2 seconds
        hideErrorRunnable = Runnable {
            val slideOutAnimator =
                ObjectAnimator.ofFloat(errorMessageView, "translationY", 0f, 200f).apply {
                    duration = 500
                    start()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            // Android also calls onAnimationEnd after a cancel, which sets the
                            // view to GONE. showError cancels before setting VISIBLE, so a newly
                            // shown message stays visible.
                            errorMessageView.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }
            currentAnimator = slideOutAnimator
        }
        // Timeline: the view slides in from 0 to 500 ms, slides out from 2000 ms and is gone at
        // about 2500 ms.
        hideErrorHandler.postDelayed(hideErrorRunnable!!, 2000)  // Delay of 2 seconds
    }

    private fun sendTokenToServer(token: String) {
        val service = RetrofitClient.getInstance().create(ApiService::class.java)
        // The outcome is only logged and never shown to the user.
        service.sendDeviceToken(mapOf("device_token" to token)).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("FCM_log_login", "توکن با موفقیت به سرور ارسال شد")
                } else {
                    Log.e("FCM_log_login", "خطا در ارسال توکن به سرور: ${response.errorBody()?.string()}")
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("FCM_log_login", "خطا در ارتباط با سرور", t)
            }
        })
    }

}
