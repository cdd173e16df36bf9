/*
 * Checks the account menu's logout, language and link buttons on a real MainActivity host. menu()
 * shows the fragment with showNow, so its view can be clicked immediately. main is built lazily,
 * only in the tests that use it. Logout results are awaited with settle until the token is gone,
 * because the logout request travels through MockApi.
 */
package com.branevia.itcnetmax

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BottomSheetMenuFragmentTest : AppTest() {
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun menu(): View {
        val menu = BottomSheetMenuFragment()
        menu.showNow(main.supportFragmentManager, "account_menu")
        return menu.requireView()
    }

    @Test
    fun logoutClearsTheSessionStopsTheVpnAndOpensLoginEvenWhenTheServerFails() {
        // exp and menu_bot are stored to show that logout removes the session keys but keeps the
        // menu links.
        prefs().edit().putString("user_token", "tok").putLong("exp", 1900000000).putString("menu_bot", "b").commit()
        V2rayController.startV2ray(app, "Frankfurt", "vless://de")
        // The logout request is cut, yet the test expects the full cleanup, so the outcome must
        // not depend on the server's answer.
        MockApi.cut("logout")
        menu().findViewById<View>(R.id.acc_logout).performClick()
        settle { !prefs().contains("user_token") }

        assertEquals(1, MockApi.sent("logout").size)
        assertFalse(prefs().contains("exp"))
        assertEquals("b", prefs().getString("menu_bot", null))
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        val login = nextActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // CLEAR_TASK leaves Login as the only screen.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun logoutCompletesWhenTheScreenIsLeftBeforeTheServerAnswers() {
        prefs().edit().putString("user_token", "tok").commit()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val menu = BottomSheetMenuFragment()
        menu.showNow(screen.get().supportFragmentManager, "account_menu")
        menu.requireView().findViewById<View>(R.id.acc_logout).performClick()
        // The host is destroyed before the looper runs, so finishing the logout must not depend on
        // the screen still existing.
        screen.pause().stop().destroy()
        settle { !prefs().contains("user_token") }
        assertFalse(prefs().contains("user_token"))
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun languageToggleStoresTheOtherLanguageAndRelaunchesTheApp() {
        menu().findViewById<View>(R.id.acc_change_language).performClick()
        // With no language stored, the toggle picks fa. It then starts IntroActivity and finishes
        // the main screen.
        assertEquals("fa", prefs("LanguagePrefs").getString("language", null))
        assertEquals(IntroActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun linkOpensInAnyAppWithoutTelegramAndAMissingLinkOpensNothing() {
        prefs().edit().putString("menu_support", "https://t.me/support").commit()
        // With this set, startActivity fails for any intent that nothing resolves, so the link can
        // open only through the registered browser handler.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/support")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val menu = menu()
        // Drains anything started while the menu opened, so the next read sees only the intent
        // from the tap.
        nextActivity()
        menu.findViewById<View>(R.id.acc_support).performClick()
        val opened = nextActivity()!!
        assertEquals(Uri.parse("https://t.me/support"), opened.data)
        // A null package shows that the link was not bound to one app.
        assertNull(opened.`package`)

        menu.findViewById<View>(R.id.acc_bot).performClick()
        // No menu_bot is stored, so the bot tap starts nothing.
        assertNull(nextActivity())
    }
}
