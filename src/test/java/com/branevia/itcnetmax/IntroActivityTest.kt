/*
 * Exercises the launcher screen: registering the device with the server, storing the menu links,
 * choosing a language and handing off to login. Each test answers or cuts getDeviceId and menu on
 * MockApi before launch, then uses settle to run the main looper until the expected button, toast
 * or finish appears. The ANDROID_ID stored by actAsDevice is sent as device_id, and the id the
 * server returns is kept as device_server_id in AppPrefs.
 */
package com.branevia.itcnetmax

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class IntroActivityTest : AppTest() {
    /**
     * The server's registration answer. Its data.id is the value expected in device_server_id.
     */
    private val registered = """{"success":true,"data":{"id":"42"}}"""

    private fun launch() = Robolectric.buildActivity(IntroActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    @Test
    fun launcherStartsTheAppAndShowsTheLoadingAnimation() {
        assertTrue(app is MyApplication)
        assertEquals(app, MyApplication.appContext)
        // Throws if Firebase was not initialised when the app started.
        FirebaseApp.getInstance()
        val gif = launch().findViewById<ImageView>(R.id.loadingGif)
        settle { gif.drawable is GifDrawable }
        assertTrue(gif.drawable is GifDrawable)
    }

    @Test
    fun newDeviceIsRegisteredMenuLinksStoredAndLanguagesOffered() {
        MockApi.answer("menu", """{"success":true,"data":{"Bot":"tg://bot","Channel":"tg://channel","Support":"tg://support"}}""")
        MockApi.answer("getDeviceId", registered)
        val intro = launch()
        settle { intro.findViewById<View>(R.id.btnEnglish).visibility == View.VISIBLE }

        // The body must carry the ANDROID_ID set by actAsDevice.
        assertTrue(MockApi.sent("getDeviceId")[0].body.readUtf8().contains("\"device_id\":\"5a1c0ffee0d4e2b7\""))
        assertEquals("42", prefs().getString("device_server_id", null))
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.btnPersian).visibility)
        assertEquals(listOf("tg://bot", "tg://channel", "tg://support"),
            listOf("menu_bot", "menu_channel", "menu_support").map { prefs().getString(it, null) })
    }

    @Test
    fun sameIdWithStoredLanguageGoesToLoginAndChangedIdAsksAgain() {
        MockApi.answer("getDeviceId", registered)
        prefs("LanguagePrefs").edit().putString("language", "en").commit()
        prefs().edit().putString("device_server_id", "42").commit()
        // A matching stored id together with a stored language skips the buttons. The screen
        // finishes and opens Login.
        val same = launch()
        settle { same.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)

        // A different stored id is replaced by the server's 42. The language buttons return, and
        // no activity starts.
        prefs().edit().putString("device_server_id", "41").commit()
        val changed = launch()
        settle { changed.findViewById<View>(R.id.btnEnglish).visibility == View.VISIBLE }
        assertEquals("42", prefs().getString("device_server_id", null))
        assertNull(nextActivity())
    }

    @Test
    fun failedRegistrationShowsToastAndRetriesAfterFiveSeconds() {
        MockApi.cut("getDeviceId")
        launch()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("خطا در دریافت Device ID. تلاش مجدد در ۵ ثانیه...", ShadowToast.getTextOfLatestToast())
        // After the first failure, only one request has been made. The retry waits for the clock.
        assertEquals(1, MockApi.sent("getDeviceId").size)
        // One 5 s step fires the delayed retry, and the next settle waits for its request to
        // arrive.
        settle(Duration.ofSeconds(5), 1)
        settle { MockApi.sent("getDeviceId").size == 2 }
        assertEquals(2, MockApi.sent("getDeviceId").size)
    }

    @Test
    fun registrationFailingAfterTheScreenClosesIsNotRetried() {
        MockApi.cut("getDeviceId")
        // The screen is destroyed right after setup, so the failure arrives with no screen. 100
        // rounds of 5 s then find no second request.
        Robolectric.buildActivity(IntroActivity::class.java).setup().destroy()
        settle(Duration.ofSeconds(5), 100) { MockApi.sent("getDeviceId").size > 1 }
        assertEquals(1, MockApi.sent("getDeviceId").size)
    }

    @Test
    fun languageButtonStoresTheLanguageAndOpensLogin() {
        MockApi.answer("getDeviceId", registered)
        val intro = launch()
        settle { intro.findViewById<View>(R.id.btnPersian).visibility == View.VISIBLE }
        intro.click(R.id.btnPersian)
        assertEquals("fa", prefs("LanguagePrefs").getString("language", null))
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)
        // A freshly built Login shows the text from its fa resources, which shows that the stored
        // language applies on the next start.
        assertEquals("ورود", Robolectric.buildActivity(LoginActivity::class.java).setup().get().text(R.id.btn_signin))
    }

    @Test
    fun storedLanguageTakesEffectWhenAScreenStarts() {
        prefs("LanguagePrefs").edit().putString("language", "fa").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity extends BaseActivity, which applies fa before inflating. No server is
        // stored, so showServer leaves the layout's default text.
        assertEquals("انتخاب سرور", main.text(R.id.server_name))
    }
}
