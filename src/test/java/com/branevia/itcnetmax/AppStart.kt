/*
 * Drives the app without a device by keeping its own stack of ActivityControllers and feeding
 * every started activity or service into Robolectric. start launches the entry screen and then
 * applies each step. show runs the main looper, drains the activities and services that were
 * started until the app settles, and then dumps the visible view tree and the latest toast. open
 * destroys finishing screens, or every screen on CLEAR_TASK, before it adds the new one, so
 * screens.last() is always the current screen.
 */
package com.branevia.itcnetmax

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The app's start on this machine, where Robolectric is its host (not a test): launches the
 * manifest's launcher intent, opens each screen and service the app starts, does the steps in
 * -Dsteps ("id" taps that view, "id=text" types into it) and prints every screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The current screen is the last entry.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun start() {
        actAsDevice()
        System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream())) // Robolectric's broadcast debug lines
        // The !! stops the run at once if the manifest declares no launcher intent.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show("started")
        // Steps are split on single spaces, so typed text cannot contain a space. Empty pieces
        // from doubled spaces are dropped. For example, "username=alice btn_signin" types into
        // username and then taps btn_signin.
        for (step in System.getProperty("steps", "").split(' ').filter { it.isNotEmpty() }) {
            val name = step.substringBefore('=')
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            // Windows are searched newest first, so a dialog or sheet on top wins over the screen
            // beneath it. Only views that are shown count.
            val view = WindowManagerGlobal.getInstance().windowViews.reversed()
                .firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf(View::isShown) }
            when {
                view == null -> println("\n>> $name is not on the screen")
                '=' in step -> (if (view is TextInputLayout) view.editText else view as EditText)!!
                    .setText(step.substringAfter('='))
                else -> view.performClick()
            }
            // Typing prints nothing. Only a tap prints the screen it leads to.
            if (view != null && '=' !in step) show(">> $step")
        }
    }

    // Lets the app work for a while, following the screens and services it starts, then prints.
    private fun show(title: String) {
        println("\n$title")
        // Each of the five rounds runs the looper 20 times in 10 ms steps, which is 200 ms of
        // looper time and 1 s in all. It then opens the activities and runs the services started
        // in that round, so work that starts more work gets the remaining rounds.
        repeat(5) {
            settle(Duration.ofMillis(10), 20)
            while (true) open(shadowOf(app).nextStartedActivity ?: break)
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // Each started service is created and given one start command with startId 1. It
                // is not destroyed here.
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
                    .create().startCommand(0, 1)
            }
        }
        println("screen: " + screens.last().get().javaClass.simpleName)
        WindowManagerGlobal.getInstance().windowViews.filter(View::isShown).forEach(::print)
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        // Reset so that the next show does not print the same toast again.
        ShadowToast.reset()
    }

    private fun open(intent: Intent) {
        // Intents without a component, such as a link view, are only reported.
        if (intent.component == null) return println("  opens in another app: ${intent.data} ${intent.`package` ?: ""}")
        // Kotlin evaluates "and" before "!=", so this reads (flags and CLEAR_TASK) != 0. When that
        // holds, every screen is destroyed.
        screens.filter { it.get().isFinishing || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }
            .forEach { it.destroy(); screens.remove(it) }
        screens += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    private fun print(view: View) {
        if (!view.isShown) return
        // Generated ids are positive but have no resource name, so the lookup may throw;
        // runCatching turns that into null.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view is TextInputLayout) println("  $id: [${view.hint}] ${view.editText!!.text}")
        else if (view is TextView && view.text.isNotEmpty()) println("  ${id ?: ""}: ${view.text}")
        else if (id != null && view.hasOnClickListeners()) println("  $id: (tap)")
        // The children of a TextInputLayout are skipped because its own line already shows the
        // hint and the text.
        if (view is ViewGroup && view !is TextInputLayout) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
