/*
 * Tests the sign-in screen. It checks the required-field errors, the WebView login flow (load the
 * login page, fill in and submit it by script, then open the kiosk once the base page finishes), a
 * rejected login, load and script failures, skipping sign-in with a live session, and the direct
 * sign-in call against a local POS server. The page callbacks are called by hand on the WebView
 * client, in the order a real login would produce them.
 */
package com.ralrezo.system

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pos.PosServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val base = "https://cafepos.example/pos/"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Built through setup, so any check for a live session in onCreate has already run.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.type(user: String, password: String) {
        findViewById<TextInputEditText>(R.id.username).setText(user)
        findViewById<TextInputEditText>(R.id.password).setText(password)
    }

    /**
     * The error text shown by the given TextInputLayout, or null when it has none.
     */
    private fun LoginActivity.error(layout: Int) = findViewById<TextInputLayout>(layout).error?.toString()

    @Test
    fun `empty fields are marked required and focus goes to the first`() {
        val screen = login()
        screen.findViewById<Button>(R.id.signIn).performClick()
        // Both empty fields are marked required, not only the first.
        assertEquals(screen.getString(R.string.login_required), screen.error(R.id.usernameLayout))
        assertEquals(screen.getString(R.string.login_required), screen.error(R.id.passwordLayout))
        assertTrue(screen.findViewById<TextInputEditText>(R.id.username).isFocused)
        // Nothing is loaded when the input is invalid.
        assertEquals(null, shadowOf(screen.findViewById<WebView>(R.id.authWebView)).lastLoadedUrl)
    }

    @Test
    fun `web sign-in submits the login page and opens the kiosk`() {
        val screen = login()
        // The surrounding spaces in the user name are trimmed before it is submitted and stored.
        screen.type(" anna ", "s3cret")
        // The keyboard's done action on the password field starts sign-in, just like the button.
        screen.findViewById<TextInputEditText>(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)

        val web = screen.findViewById<WebView>(R.id.authWebView)
        assertEquals("https://cafepos.example/pos/login.do", shadowOf(web).lastLoadedUrl)
        // Finishing on the login page the first time runs the fill-and-submit script with the
        // trimmed name.
        shadowOf(web).webViewClient.onPageFinished(web, "https://cafepos.example/pos/login.do")
        assertEquals(WebViewLogin.fillAndSubmit("anna", "s3cret"), shadowOf(web).lastEvaluatedJavascript)
        // Finishing on the base page means the login was accepted: the name is saved and the kiosk
        // opens.
        shadowOf(web).webViewClient.onPageFinished(web, base)

        assertEquals("anna", app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("last_username", null))
        // No page really loads under Robolectric, so the cookie that the server would set is
        // placed by hand.
        CookieManager.getInstance().setCookie(base, "JSESSIONID=abc")
        assertTrue(SessionAuth.hasSession(app, base))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun `a rejected login clears the password and a load error says it cannot sign in`() {
        val screen = login()
        val web = screen.findViewById<WebView>(R.id.authWebView)
        screen.type("anna", "wrong")
        screen.findViewById<Button>(R.id.signIn).performClick()
        shadowOf(web).webViewClient.onPageFinished(web, "https://cafepos.example/pos/login.do")
        // A second finish on the login page, after the submit, means the credentials were
        // rejected.
        shadowOf(web).webViewClient.onPageFinished(web, "https://cafepos.example/pos/login.do")
        assertEquals(screen.getString(R.string.login_bad_credentials), screen.error(R.id.passwordLayout))
        assertEquals("", screen.findViewById<TextInputEditText>(R.id.password).text.toString())
        // After a rejection the password is cleared and the button can be pressed again.
        assertTrue(screen.findViewById<Button>(R.id.signIn).isEnabled)

        screen.type("anna", "s3cret")
        screen.findViewById<Button>(R.id.signIn).performClick()
        // A main-frame error on the login page puts the cannot-sign-in error on the user name
        // field and shows a toast with the error code.
        shadowOf(web).webViewClient.onReceivedError(web, mainFrame(base + "login.do"), hostLookupError)
        assertEquals(screen.getString(R.string.login_cannot_sign_in), screen.error(R.id.usernameLayout))
        assertEquals("Couldn't reach the server (-2).", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)

        screen.findViewById<Button>(R.id.signIn).performClick()
        shadowOf(web).webViewClient.onPageFinished(web, "https://cafepos.example/pos/login.do")
        // The fill script reports its outcome as a JSON string; the toast shows it without the
        // quotes, and the button is enabled again.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"no-token\"")
        assertTrue(screen.findViewById<Button>(R.id.signIn).isEnabled)
        assertEquals("Couldn't fill in the login page (no-token).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a live session goes straight to the kiosk`() {
        // A marked sign-in together with a session cookie counts as a live session.
        SessionAuth.markSignedIn(app)
        CookieManager.getInstance().setCookie(base, "JSESSIONID=abc; Path=/pos")
        val screen = login()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun `native sign-in against the POS server stand-in`() {
        val server = PosServer(0, "anna", "s3cret")
        try {
            // Wrong credentials return BadCredentials and leave no session cookie behind.
            assertEquals(SessionAuth.Result.BadCredentials, SessionAuth.signIn(server.baseUrl(), "anna", "wrong"))
            assertFalse(CookieManager.getInstance().getCookie(server.baseUrl()).orEmpty().contains("JSESSIONID"))
            assertEquals(SessionAuth.Result.Success, SessionAuth.signIn(server.baseUrl(), "anna", "s3cret"))
            SessionAuth.markSignedIn(app)
            assertTrue(SessionAuth.hasSession(app, server.baseUrl()))

            // A path where the server has no login form fails with a message naming the missing
            // form.
            val noForm = SessionAuth.signIn(server.baseUrl().replace("/pos/", "/other/"), "anna", "s3cret")
            assertTrue(noForm.toString(), (noForm as SessionAuth.Result.Failed).message.contains("login form"))
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop()
        }
        // Once the server is stopped, sign-in fails with a non-blank message instead of throwing.
        val unreachable = SessionAuth.signIn(server.baseUrl(), "anna", "s3cret")
        assertTrue(unreachable.toString(), (unreachable as SessionAuth.Result.Failed).message.isNotBlank())
    }
}
