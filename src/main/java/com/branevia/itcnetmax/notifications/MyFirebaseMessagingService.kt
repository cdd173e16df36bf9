/*
 * Receives Firebase Cloud Messaging pushes and device-token changes. A data payload with an
 * "expire" key is parsed into a Long and stored as "exp" in "AppPrefs". Otherwise a payload with
 * both "title" and "content" is saved to the same preferences, announced by an app broadcast, and
 * posted as a notification that opens LoginActivity. A message without data is only logged. Every
 * new token is sent to the server through ApiService.sendDeviceToken, and the outcome is only
 * logged.
 */
package com.branevia.itcnetmax.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.branevia.itcnetmax.LoginActivity
import com.branevia.itcnetmax.R
import com.branevia.itcnetmax.api.ApiService
import com.branevia.itcnetmax.api.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCM_log", "پیام دریافتی: ${remoteMessage}")

        // بررسی پیام `data`
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("FCM_log", "پیام شامل `data` است: ${remoteMessage.data}")

            // بررسی کلید خاص در `data`
            if (remoteMessage.data.containsKey("expire")) {
                // The expire branch wins because of this return: a message that also carries title
                // and content stores only the expiry and shows nothing.
                handleDataMessage(remoteMessage.data)
                return
            }

            // بررسی کلیدهای عمومی (مثلاً title و content)
            if (remoteMessage.data.containsKey("title") && remoteMessage.data.containsKey("content")) {
                // Both keys must be present; a message with only one of them is neither stored nor
                // shown.
                val title = remoteMessage.data["title"] ?: "پیام جدید"
                val content = remoteMessage.data["content"] ?: "یک پیام جدید دریافت شد"

                // ذخیره نوتیفیکیشن در SharedPreferences
                saveNotificationToPreferences(title, content)

                // نمایش نوتیفیکیشن
                showNotification(title, content)
            }
        }
    }

    // متد برای ذخیره نوتیفیکیشن در SharedPreferences
    private fun saveNotificationToPreferences(title: String, content: String) {
        val timestamp = getCurrentDateTime()

        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Only one notification is kept: each call overwrites the previous title, content and
        // timestamp and resets the read flag to false, so an unread earlier message is lost.
        editor.putString("notification_title", title)
        editor.putString("notification_content", content)
        editor.putString("notification_timestamp", timestamp)
        editor.putBoolean("notification_read", false) // مقدار پیش‌فرض برای `read`
        editor.apply()

        Log.d("FCM_log", "نوتیفیکیشن ذخیره شد: $title, $content, $timestamp")

        // ارسال Broadcast اعلان جدید
        val intent = Intent("com.branevia.itcnetmax.NEW_NOTIFICATION")
        // The intent carries no extras, so receivers must read the values back from AppPrefs
        // themselves.
        sendBroadcast(intent)
    }

    // متد برای دریافت زمان جاری
    private fun getCurrentDateTime(): String {
        // Produces day/month/year followed by 12-hour time and an AM/PM-style marker, whose text
        // follows the device's default locale.
        val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy h:mm a", java.util.Locale.getDefault())
        val currentDateTime = java.util.Date()
        return dateFormat.format(currentDateTime)
    }

    // متد برای پردازش `data` پیام
    private fun handleDataMessage(data: Map<String, String>) {
        Log.d("FCM_log", "داده‌های دریافتی: $data")

        // ذخیره یا پردازش داده‌ها (مثلاً SharedPreferences)
        data["expire"]?.let { expire ->
            try {
                // Only a plain decimal integer parses, e.g. "3600" becomes 3600L; "12.5" or a
                // value beyond Long range throws and is only logged, leaving any earlier "exp"
                // untouched.
                val expireTime = expire.toLong() // تبدیل به عدد
                val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                sharedPreferences.edit().putLong("exp", expireTime).apply()
                Log.d("FCM_log", "زمان انقضا ذخیره شد: $expireTime")
            } catch (e: NumberFormatException) {
                Log.e("FCM_log", "خطا در تبدیل `expire` به عدد: $expire", e)
            }
        } ?: Log.d("FCM_log", "کلید `expire` یافت نشد.")
    }

    // متد برای نمایش نوتیفیکیشن
    private fun showNotification(title: String, message: String) {
        val channelId = "itc_channel"

        // ایجاد Intent برای باز کردن اکتیویتی
        val intent = Intent(this, LoginActivity::class.java)

        // ایجاد PendingIntent برای اجرای Intent
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ایجاد نوتیفیکیشن
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        // Recreating the channel on every call is harmless, because the system keeps an existing
        // channel with this id; a later change to the importance here does not reach installs that
        // already have the channel.
        val channel = NotificationChannel(channelId, "اعلان‌ها", NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)

        // چک کردن وجود مجوز اعلانات
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the message has already been saved and broadcast but is never
            // posted, and no permission request is made. When it is posted, the fixed id 1 means
            // each notification replaces the one still shown.
            return
        }

        // ارسال نوتیفیکیشن
        notificationManager.notify(1, builder.build())
    }

    /**
     * Firebase calls this whenever the registration token is created or rotated.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM_log", "توکن جدید: $token")

        // ارسال توکن به سرور
        sendTokenToServer(token)
    }

    // متد برای ارسال توکن به سرور
    private fun sendTokenToServer(token: String) {
        val retrofit = RetrofitClient.getInstance()
        val apiService = retrofit.create(ApiService::class.java)

        // A failed send is only logged and never retried, so the token is not sent again until
        // onNewToken runs once more.
        val call = apiService.sendDeviceToken(mapOf("device_token" to token))
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("FCM_log", "توکن با موفقیت به سرور ارسال شد")
                } else {
                    // errorBody may be null, which logs as null; calling string() consumes the
                    // body.
                    Log.e("FCM_log", "خطا در ارسال توکن به سرور: ${response.errorBody()?.string()}")
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("FCM_log", "خطا در ارتباط با سرور", t)
            }
        })
    }
}
