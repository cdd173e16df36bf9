package com.branevia.itcnetmax

import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Makes Robolectric host the app as a device would. A device has an ANDROID_ID. Retrofit runs its
 * callbacks on the main thread, but chooses that thread only on Dalvik, so its platform is made
 * to see Dalvik once while it is first loaded.
 */
fun actAsDevice() {
    Settings.Secure.putString(
        RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5a1c0ffee0d4e2b7"
    )
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        Class.forName("retrofit2.Platform")
    } finally {
        System.setProperty("java.vm.name", vm)
    }
}

/**
 * Runs the main looper while requests travel, advancing its clock by step each round, until done
 * holds or the rounds run out.
 */
fun settle(step: Duration = Duration.ZERO, rounds: Int = 300, done: () -> Boolean = { false }) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        Thread.sleep(10)
    }
}
