package com.ralrezo.system

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Signs the user into the server UI through the WebView itself, by driving the
 * server's own login page (`login.do`).
 *
 * Flow:
 *   1. Load `login.do`.
 *   2. `onPageFinished` -> inject JS that digests the password with the page's
 *      `window.calcMD5` and the page's `md5Token`, then submits the form.
 *   3. Exactly one result:
 *        - lands anywhere but `login.do` -> success.
 *        - still on `login.do` after submit -> bad credentials.
 *        - main-frame load error -> failed.
 *
 * On success the session cookies are already in the WebView jar.
 */
object WebViewLogin {

    sealed class Result {
        object Success : Result()
        object BadCredentials : Result()
        data class Failed(val message: String) : Result()
    }

    /** Must be called on the main thread (drives a WebView). */
    fun signIn(
        web: WebView,
        baseUrl: String,
        username: String,
        password: String,
        onResult: (Result) -> Unit,
    ) {
        val root = baseUrl.trimEnd('/')
        val loginUrl = "$root/login.do"

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        var submitted = false
        var done = false
        fun finish(r: Result) {
            if (done) return
            done = true
            web.webViewClient = WebViewClient()
            onResult(r)
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (done) return
                val onLogin = url.contains("/login.do")
                if (onLogin && !submitted) {
                    // First login.do load -> fill and submit.
                    submitted = true
                    view.evaluateJavascript(fillAndSubmit(username, password)) { status ->
                        // Anything but "submitted" means no navigation follows.
                        if (status != null && status != "\"submitted\"") {
                            finish(Result.Failed("Couldn't fill in the login page (${status.trim('"')})."))
                        }
                    }
                } else if (onLogin) {
                    // Back on login.do after submitting -> the server rejected the credentials.
                    finish(Result.BadCredentials)
                } else {
                    // Navigated off login.do -> authenticated.
                    finish(Result.Success)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (request.isForMainFrame) {
                    finish(Result.Failed("Couldn't reach the server (${error.errorCode})."))
                }
            }
        }
        web.loadUrl(loginUrl)
    }

    /**
     * JS injected into the loaded `login.do` page. Sets the username, digests the
     * password with the page's own `window.calcMD5` and this page's md5Token,
     * removes the form's `onsubmit` and submits it via `form.submit()`.
     * Returns a status string.
     */
    internal fun fillAndSubmit(username: String, password: String): String = """
        (function () {
          try {
            var f = document.getElementById('loginForm');
            var u = document.getElementById('username');
            var p = document.getElementById('password');
            if (!f || !u || !p) { return 'no-form-or-fields'; }

            var tokEl = document.getElementsByName('md5Token')[0];
            if (!tokEl) { return 'no-token'; }
            if (typeof window.calcMD5 !== 'function') { return 'no-calcMD5'; }

            u.removeAttribute('readonly');
            p.removeAttribute('readonly');

            u.setAttribute('name', 'username');
            p.setAttribute('name', 'password');
            p.setAttribute('type', 'password');

            u.value = ${JSONObject.quote(username)};
            p.value = window.calcMD5(${JSONObject.quote(password)} + tokEl.value);

            f.removeAttribute('onsubmit');
            f.submit();
            return 'submitted';
          } catch (e) { return 'error: ' + e; }
        })();
    """.trimIndent()
}
