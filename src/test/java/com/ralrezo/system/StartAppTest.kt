/*
 * Starts the app's launcher activity under Robolectric as Android would, then collects the visible
 * texts of its view tree, prints them and checks that the sign-in screen came up.
 */
package com.ralrezo.system

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does Android's part of opening the app (the launcher intent from the manifest, the
 * activity started as Android would) and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun `the launcher opens the sign-in screen`() {
        val app = RuntimeEnvironment.getApplication()
        // The `!!` fails the test when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // `setup()` takes the activity through create, start and resume, so its layout exists
        // before the views are read.
        val screen = Robolectric.buildActivity(activityClass, launch).setup().get()

        val texts = textsOf(screen.window.decorView)
        println("${screen.title}\n" + texts.joinToString("\n") { "  $it" })
        assertTrue(screen is LoginActivity)
        assertTrue(texts.any { "cafepos.example/pos" in it && "1.1.0" in it })
    }

    private fun textsOf(view: View): List<String> = when {
        // A hidden view (INVISIBLE or GONE) drops its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // A TextInputLayout yields only its bracketed hint and is not descended, so the text of
        // its inner field is not listed.
        view is TextInputLayout -> listOf("[${view.hint}]")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}
