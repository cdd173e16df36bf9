/*
 * Covers the sign-in screen against MockApi: credentials, the trial account, a saved session and
 * the link for a new account. signIn fills the two TextInputLayouts and taps the button.
 * errorAfter hides errorMessage, runs the action and waits until the message is visible again, so
 * each call returns the message from that action alone even when the text repeats. A successful
 * sign-in shows up as the screen finishing and MainActivity being the next started activity.
 */
package com.branevia.itcnetmax

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginActivityTest : AppTest() {
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.signIn(username: String, password: String) {
        findViewById<TextInputLayout>(R.id.username).editText!!.setText(username)
        findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        click(R.id.btn_signin)
    }

    private fun LoginActivity.errorAfter(action: LoginActivity.() -> Unit): String {
        // Hiding the message first is what lets settle tell a new message from the previous one.
        findViewById<View>(R.id.errorMessage).visibility = View.GONE
        action()
        settle { findViewById<View>(R.id.errorMessage).visibility == View.VISIBLE }
        return text(R.id.errorMessage)
    }

    @Test
    fun signInSavesTokenAndExpiryAndOpensMain() {
        prefs().edit().putString("device_server_id", "42").commit()
        MockApi.answer("login", """{"success":true,"data":{"isTrial":false,"isExpired":false,"exp":1900000000,"token":"tok"}}""")
        val login = login()
        // The username is padded with spaces, but the expected body has "alice", so the username
        // is trimmed while the password goes as typed.
        login.signIn(" alice ", "secret")
        settle { login.isFinishing }

        // device_id in the body is the stored device_server_id, not the ANDROID_ID.
        assertEquals("""{"username":"alice","password":"secret","device_id":"42"}""", MockApi.sent("login")[0].body.readUtf8())
        assertEquals("tok", prefs().getString("user_token", null))
        // exp is kept as the server's number, in the same seconds-based form that expireIn writes.
        assertEquals(1900000000L, prefs().getLong("exp", 0))
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun emptyOrBlankFieldsSendNothing() {
        val login = login()
        assertEquals(app.getString(R.string.enter_username_password), login.errorAfter { signIn("", "secret") })
        // A password made only of spaces counts as blank.
        assertEquals(app.getString(R.string.enter_username_password), login.errorAfter { signIn("alice", "   ") })
        // Twenty looper rounds give any stray request time to arrive before the test checks that
        // none was sent.
        settle(rounds = 20)
        assertTrue(MockApi.sent("login").isEmpty())
    }

    @Test
    fun expiredRefusedAndUnreachableEachShowTheirMessage() {
        val login = login()
        // isExpired true yields account_expired even though success is true and a token came back.
        MockApi.answer("login", """{"success":true,"data":{"isTrial":false,"isExpired":true,"exp":1,"token":"tok"}}""")
        assertEquals(app.getString(R.string.account_expired), login.errorAfter { signIn("alice", "secret") })
        MockApi.answer("login", """{"success":false}""")
        assertEquals(app.getString(R.string.invalid_username_password), login.errorAfter { signIn("alice", "secret") })
        MockApi.cut("login")
        assertEquals(app.getString(R.string.err_connection), login.errorAfter { signIn("alice", "secret") })
        // None of the three outcomes stores a token.
        assertNull(prefs().getString("user_token", null))
    }

    @Test
    fun savedTokenSkipsTheLoginScreen() {
        prefs().edit().putString("user_token", "tok").commit()
        val login = login()
        // With a token stored, the screen finishes during setup and opens MainActivity without any
        // request.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun testAccountSignsInWithTheTrialCredentials() {
        prefs().edit().putString("device_server_id", "42").commit()
        // The trial answer's username and password are reused unchanged in the login request that
        // follows.
        MockApi.answer("trial", """{"success":true,"data":{"username":"itc1","password":"pw","expiration_date":"x","isTest":true,"device_id":"42"}}""")
        MockApi.answer("login", """{"success":true,"data":{"isTrial":true,"isExpired":false,"exp":1900000000,"token":"tok"}}""")
        val login = login()
        login.click(R.id.btn_test_account)
        settle { login.isFinishing }

        assertEquals("""{"device_id":"42"}""", MockApi.sent("trial")[0].body.readUtf8())
        assertEquals("""{"username":"itc1","password":"pw","device_id":"42"}""", MockApi.sent("login")[0].body.readUtf8())
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun testAccountNeedsADeviceIdAndReportsARefusal() {
        val login = login()
        // Without device_server_id, the trial button shows E01 and sends no request.
        assertEquals("E01", login.errorAfter { click(R.id.btn_test_account) })
        assertTrue(MockApi.sent("trial").isEmpty())

        prefs().edit().putString("device_server_id", "42").commit()
        MockApi.answer("trial", """{"success":false}""")
        assertEquals(app.getString(R.string.error_fetching_test_account), login.errorAfter { click(R.id.btn_test_account) })
    }

    @Test
    fun getNewAccountOpensTheBotLinkInTelegram() {
        prefs().edit().putString("menu_bot", "https://t.me/bot").commit()
        login().click(R.id.getting_new_account)
        val intent = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://t.me/bot"), intent.data)
        // The bot link is addressed to the Telegram package specifically, unlike the menu links,
        // which open in any app.
        assertEquals("org.telegram.messenger", intent.`package`)
    }
}
