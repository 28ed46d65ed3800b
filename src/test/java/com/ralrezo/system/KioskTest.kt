/*
 * Robolectric tests for MainActivity: the first address, the script settings and bridges, the
 * progress and error views, ending a session on the login page, lock task as device owner, and the
 * PIN exit. kiosk() takes the activity through setup, so onCreate and onResume have both run
 * before any assertion. unlockWith drives the back key and the PIN dialog as a user would. WebView
 * callbacks are called by hand on the shadow's client, because no page really loads.
 */
package com.ralrezo.system

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    /**
     * Must equal MainActivity.POS_URL, since it is compared with the first loaded address and used
     * for the session cookie.
     */
    private val base = "https://cafepos.example/pos/"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup creates, starts and resumes the activity, so the lock-task code in onResume has
     * already run.
     */
    private fun kiosk() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)

    /** Back past the first page, then the PIN typed into the dialog and confirmed. */
    private fun MainActivity.unlockWith(pin: String) {
        // The shadow WebView has no history unless a test sets one, so this opens the PIN dialog
        // instead of going back.
        @Suppress("DEPRECATION") onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the PIN field built in askPin inside the dialog's view tree.
        dialog.window!!.decorView.find(EditText::class.java)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work queued on the main looper, so toasts and started activities from the click
        // are recorded before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `the kiosk shows the POS page with both print bridges`() {
        val screen = kiosk()
        val web = shadowOf(screen.web)
        assertEquals(base, web.lastLoadedUrl)
        assertTrue(screen.web.settings.javaScriptEnabled)
        assertTrue(screen.web.settings.userAgentString.endsWith(" " + BuildConfig.UA_TOKEN))
        assertTrue(web.getJavascriptInterface("PrinterBridge") is PrinterBridge)
        assertTrue(web.getJavascriptInterface("CafePosBridge") is CafePosBridge)

        val progress = screen.findViewById<View>(R.id.progressBar)
        // Calls the client directly: the progress bar must show at page start and hide at page
        // finish.
        web.webViewClient.onPageStarted(screen.web, base, null)
        assertEquals(View.VISIBLE, progress.visibility)
        web.webViewClient.onPageFinished(screen.web, base)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun `a load error shows the error view and Retry reloads`() {
        val screen = kiosk()
        val errorView = screen.findViewById<View>(R.id.errorView)
        // A main-frame failure, the only kind that shows the error panel.
        shadowOf(screen.web).webViewClient.onReceivedError(screen.web, mainFrame(base), hostLookupError)
        assertEquals(View.VISIBLE, errorView.visibility)
        screen.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals(View.GONE, errorView.visibility)
        // Exactly one reload, from the retry button; the error itself does not reload.
        assertEquals(1, shadowOf(screen.web).reloadInvocations)
    }

    @Test
    fun `landing on login_do ends the session and returns to sign-in`() {
        // A live session is set up first, so that its clearing can be observed.
        SessionAuth.markSignedIn(app)
        CookieManager.getInstance().setCookie(base, "JSESSIONID=abc; Path=/pos")
        val screen = kiosk()
        // Any finished URL containing /login.do triggers clearSession, a new LoginActivity and
        // finish.
        shadowOf(screen.web).webViewClient.onPageFinished(screen.web, base + "login.do")
        assertFalse(SessionAuth.hasSession(app, base))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun `as device owner it locks the task, and the right PIN unlocks to the setup screen`() {
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Device owner has to be set before kiosk(), so that onResume sees it.
        shadowOf(dpm).setDeviceOwner(admin)
        val screen = kiosk()
        assertTrue(shadowOf(screen).isLockTask)
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())

        // 1234 is the default PIN, as PinTest shows.
        screen.unlockWith("1234")
        assertFalse(shadowOf(screen).isLockTask)
        assertEquals(screen.getString(R.string.kiosk_unlocked), ShadowToast.getTextOfLatestToast())
        assertEquals(PrinterTestActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun `back goes back in the page first, and a wrong PIN stays in the kiosk`() {
        val screen = kiosk()
        shadowOf(screen.web).setCanGoBack(true)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertEquals(1, shadowOf(screen.web).goBackInvocations)
        // When the page can go back, no PIN dialog appears.
        assertEquals(null, ShadowDialog.getLatestDialog())

        shadowOf(screen.web).setCanGoBack(false)
        screen.unlockWith("9999")
        assertEquals(screen.getString(R.string.kiosk_wrong_pin), ShadowToast.getTextOfLatestToast())
        // A wrong PIN starts nothing, so the kiosk stays in front.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }
}
