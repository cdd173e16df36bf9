/*
 * Runs a timer that checks the stored subscription expiry once a second, broadcasts the time left,
 * and on expiry signs the user out. The loop starts in onCreate and is cleared in onDestroy. When
 * the stored time has passed, it stops the V2Ray connection if connected, removes the user token,
 * opens LoginActivity in a fresh task and stops the service.
 */
package com.branevia.itcnetmax;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

public class SubscriptionCheckService extends Service {
    /**
     * In milliseconds; used as both the first delay and the repeat period.
     */
    private static final long CHECK_INTERVAL = 1000;
    private static final String TAG = "SubscriptionCheckService";
    /**
     * A Handler made without a looper uses the creating thread's looper, so the checks run on the
     * main thread.
     */
    private Handler handler = new Handler();
    private SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        startCheckingSubscription();
    }

    private void startCheckingSubscription() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSubscription();
                // The task reposts itself, so checks repeat every CHECK_INTERVAL ms until onDestroy
                // clears the handler.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }, CHECK_INTERVAL);
    }

    private void checkSubscription() {
        // Seconds since the epoch; 0 when the key is absent.
        long expirationTime = this.sharedPreferences.getLong("exp", 0L);
        long currentTime = System.currentTimeMillis() / 1000;
        long remainingSeconds = expirationTime - currentTime;
        // Picks the largest unit below the next threshold and rounds down. For example, 5400 s is
        // not below 3600 but is below 86400, giving 5400/3600 = "1 H". After expiry the value is
        // negative and takes the first branch, for example "-30 S".
        String remainingFormatted = remainingSeconds < 60 ? remainingSeconds + " S" : remainingSeconds < 3600 ? (remainingSeconds / 60) + " M" : remainingSeconds < 86400 ? (remainingSeconds / 3600) + " H" : (remainingSeconds / 86400) + " D";
        Intent intent = new Intent("com.branevia.itcnetmax.SUBSCRIPTION_UPDATE");
        intent.putExtra("remaining_time", remainingFormatted);
        sendBroadcast(intent);
        // The != 0 test keeps a missing expiry from counting as expired.
        if (expirationTime < currentTime && expirationTime != 0) {
            Log.d(TAG, "اشتراک منقضی شده است! قطع اتصال و خروج از حساب...");
            disconnectVPNAndLogout();
        }
    }

    private void disconnectVPNAndLogout() {
        if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(this);
            Log.d(TAG, "VPN قطع شد");
        }
        this.sharedPreferences.edit().remove("user_token").apply();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // stopSelf leads to onDestroy, which removes the repost that run() queues right after this
        // check.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending post on this handler, which ends the check loop.
        this.handler.removeCallbacksAndMessages(null);
    }
}
