/*
 * The sign-in screen skips straight to MainActivity when SessionAuth already reports a session for
 * POS_URL. Otherwise it collects a username and password and checks them by running the web login
 * in the layout's WebView through WebViewLogin. setBusy locks the form while an attempt runs, and
 * the result callback unlocks it. The callback then routes Success, BadCredentials or Failed to
 * navigation, a password error, or a username error plus toast. Only a successful username is
 * saved to private preferences, and it prefills the field on the next visit.
 */
package com.ralrezo.system

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import android.webkit.WebView

import java.util.concurrent.Executors

/**
 * Sign-in screen. Shows username + password, validates the web login inside a hidden
 * WebView via [WebViewLogin], and only then hands off to the kiosk ([MainActivity]).
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val PREFS = "login_prefs"
        private const val KEY_USERNAME = "last_username"
    }

    private val io = Executors.newSingleThreadExecutor()

    private lateinit var username: TextInputEditText
    private lateinit var password: TextInputEditText
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var signIn: Button
    private lateinit var progress: ProgressBar
    private lateinit var authWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Already signed in? Skip straight in.
        if (SessionAuth.hasSession(this, MainActivity.POS_URL)) {
            // The return skips setContentView, so none of the lateinit views are assigned on this
            // path. No method that touches them may run after an early openApp.
            openApp(); return
        }

        setContentView(R.layout.activity_login)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        usernameLayout = findViewById(R.id.usernameLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        signIn = findViewById(R.id.signIn)
        progress = findViewById(R.id.progress)
        authWebView = findViewById(R.id.authWebView)
        findViewById<TextView>(R.id.serverLabel).text =
            getString(R.string.login_server_label,
                MainActivity.POS_URL.removePrefix("https://").removeSuffix("/"),
                BuildConfig.VERSION_NAME)

        // Prefill the last username so a cashier only types their password.
        val last = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_USERNAME, "")
        username.setText(last)
        // Focus jumps to the password only when a remembered username was filled in.
        if (!username.text.isNullOrEmpty()) password.requestFocus()

        // Clear inline errors as the user edits/refocuses a field.
        username.setOnFocusChangeListener { _, f -> if (f) usernameLayout.error = null }
        password.setOnFocusChangeListener { _, f -> if (f) passwordLayout.error = null }

        signIn.setOnClickListener { attemptSignIn() }
        // IME "Done" on the password field submits too.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { attemptSignIn(); true } else false
        }
    }

    private fun attemptSignIn() {
        // The username is trimmed but the password is not, so leading or trailing spaces stay part
        // of the password.
        val user = username.text?.toString()?.trim().orEmpty()
        val pass = password.text?.toString().orEmpty()

        usernameLayout.error = null
        passwordLayout.error = null
        // When both fields are empty, focus goes to the username, and both layouts show the
        // required error.
        if (user.isEmpty() || pass.isEmpty()) {
            (if (user.isEmpty()) username else password).requestFocus()
            if (user.isEmpty()) usernameLayout.error = getString(R.string.login_required)
            if (pass.isEmpty()) passwordLayout.error = getString(R.string.login_required)
            return
        }

        // The form is disabled before the request starts, so the button and the IME action cannot
        // launch a second attempt while one is pending.
        setBusy(true)
        WebViewLogin.signIn(authWebView, MainActivity.POS_URL, user, pass) { result ->
            setBusy(false)
            when (result) {
                is WebViewLogin.Result.Success -> {
                    // The username is stored only after a successful login, so failed attempts
                    // never overwrite the prefill.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_USERNAME, user).apply()
                    SessionAuth.markSignedIn(this)
                    openApp()
                }
                is WebViewLogin.Result.BadCredentials -> {
                    // On bad credentials only the password is cleared; the username stays for a
                    // retry.
                    password.setText(""); password.requestFocus()
                    passwordLayout.error = getString(R.string.login_bad_credentials)
                }
                is WebViewLogin.Result.Failed -> {
                    // Failed puts a general error on the username field and shows the failure text
                    // from the result in a toast.
                    usernameLayout.error = getString(R.string.login_cannot_sign_in)
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        // INVISIBLE rather than GONE keeps the spinner's space, so the form does not shift while
        // busy.
        progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        signIn.isEnabled = !busy
        signIn.setText(if (busy) R.string.login_signing_in else R.string.login_sign_in)
        username.isEnabled = !busy
        password.isEnabled = !busy
        // Errors are cleared whenever the form becomes busy, so no stale message shows during a
        // request.
        if (busy) { usernameLayout.error = null; passwordLayout.error = null }
    }

    private fun openApp() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so pressing back in MainActivity
        // does not return here.
        finish()
    }

    override fun onDestroy() {
        // shutdownNow stops the executor with the activity, so its thread does not outlive the
        // screen.
        io.shutdownNow()
        super.onDestroy()
    }
}
