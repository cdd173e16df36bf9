/*
 * Gives every Robolectric test a shared fake API and a clean device. MockApi starts one
 * MockWebServer when it is first used and sets the api.base.url property to it. startDevice
 * touches MockApi before any screen is built, and it also clears the answers and recorded requests
 * and stops any VPN before each test.
 */
package com.branevia.itcnetmax

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import dev.dev7.lib.v2ray.V2rayController
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The app's API for the tests: answers each path from [answers] and keeps every request. */
object MockApi {
    val answers = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The key is the path without /api/v1/, so a path that carries a query string
                // would not match its key. Any path without an answer gets 404.
                return answers[request.path!!.removePrefix("/api/v1/")] ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("api.base.url", url("/api/v1/").toString())
    }

    fun reset() {
        answers.clear()
        requests.clear()
    }

    fun answer(path: String, json: String) = answers.put(path, MockResponse().setBody(json))
    /**
     * The socket closes before any answer is sent, so the client sees a failure rather than an
     * HTTP status.
     */
    fun cut(path: String) = answers.put(path, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
    fun sent(path: String) = requests.filter { it.path == "/api/v1/$path" }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()!!

    @Before
    fun startDevice() {
        actAsDevice()
        MockApi.reset()
        V2rayController.stopV2ray(app)
    }

    // Stores exp that many seconds ahead, early in a second, so the next check sees the same second.
    fun expireIn(seconds: Long) {
        // With more than 800 ms of the second gone, the method waits 250 ms. For example, at 850
        // ms it resumes about 100 ms into the next second.
        if (System.currentTimeMillis() % 1000 > 800) Thread.sleep(250)
        prefs().edit().putLong("exp", System.currentTimeMillis() / 1000 + seconds).commit()
    }

    fun prefs(name: String = "AppPrefs") = app.getSharedPreferences(name, Context.MODE_PRIVATE)!!
    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
