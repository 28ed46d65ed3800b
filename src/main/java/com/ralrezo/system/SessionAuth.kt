package com.ralrezo.system

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Native (no WebView) sign-in against the server's login form:
 *   1. GET login.do           -> HTML containing md5Token; session cookies set.
 *   2. POST actions/loginAction.do with username/password/md5Token, where
 *         password = md5(typedPassword + md5Token)
 *   3. A response that still carries md5Token means the form was re-rendered.
 *
 * On success the collected session cookies are published into Android's shared
 * [CookieManager] (same jar the WebView reads), so the WebView shares the session.
 */
object SessionAuth {

    sealed class Result {
        object Success : Result()
        object BadCredentials : Result()
        data class Failed(val message: String) : Result()
    }

    private const val PREFS = "session_prefs"
    private const val KEY_SIGNED_IN = "signed_in_natively"
    private const val TOKEN_FIELD = "md5Token"
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 SampleClient/${BuildConfig.VERSION_NAME}"
    private const val TIMEOUT_MS = 30_000

    /** Must be called off the main thread (network). */
    fun signIn(baseUrl: String, username: String, password: String): Result {
        return try {
            val cookieJar = LinkedHashMap<String, String>() // name -> value, for the Cookie header we echo back
            val root = baseUrl.trimEnd('/')

            // 1) Load login page -> extract the per-attempt md5Token.
            val loginHtml = request("$root/login.do", "GET", null, cookieJar)
                ?: return Result.Failed("Couldn't reach the server.")
            val tokenMatch = Regex("""name="$TOKEN_FIELD"\s+value="([^"]+)"""")
                .find(loginHtml)
                ?: return Result.Failed("Server didn't return the login form (got ${loginHtml.length} bytes).")
            val token = tokenMatch.groupValues[1]

            // 2) Post the digested credentials, with ALL THREE form fields.
            val passwordDigest = md5(password + token)
            val body = "username=${enc(username)}" +
                "&password=${enc(passwordDigest)}" +
                "&$TOKEN_FIELD=${enc(token)}"

            val resp = request("$root/actions/loginAction.do", "POST", body, cookieJar)
                ?: return Result.Failed("Couldn't reach the server.")

            // A response still carrying md5Token is the login form again.
            if (resp.contains(TOKEN_FIELD)) return Result.BadCredentials

            // Publish the session into CookieManager so the WebView shares it.
            if (cookieJar["JSESSIONID"].isNullOrBlank()) {
                return Result.Failed("Signed in but no session cookie was returned.")
            }
            publishCookies(root, cookieJar)
            Result.Success
        } catch (e: Exception) {
            Result.Failed("${e.javaClass.simpleName}: ${e.message ?: "no detail"}")
        }
    }

    private fun publishCookies(baseUrl: String, cookieJar: Map<String, String>) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        val path = cookiePath(baseUrl)
        cookieJar.forEach { (name, value) ->
            // No Domain -> host-only, so it matches the WebView origin exactly.
            cm.setCookie(baseUrl, "$name=$value; Path=$path")
        }
        cm.flush()
    }

    /** The Path the session cookies are published under, so that clearSession expires those same cookies. */
    private fun cookiePath(baseUrl: String): String = URL(baseUrl.trimEnd('/')).path.ifEmpty { "/" }

    fun hasSession(context: Context, baseUrl: String): Boolean {
        val flag = prefs(context).getBoolean(KEY_SIGNED_IN, false)
        val live = CookieManager.getInstance().getCookie(baseUrl)
            ?.contains("JSESSIONID") == true
        return flag && live
    }

    fun markSignedIn(context: Context) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).apply()
    }

    fun clearSession(context: Context, baseUrl: String) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, false).apply()
        val cm = CookieManager.getInstance()
        val path = cookiePath(baseUrl)
        cm.getCookie(baseUrl)?.split(";")?.forEach { part ->
            val name = part.substringBefore('=').trim()
            if (name.isNotEmpty()) cm.setCookie(baseUrl, "$name=; Max-Age=0; Path=$path")
        }
        cm.flush()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Performs an HTTP request, sends the accumulated [jar] cookies, merges any
     * Set-Cookie responses back into [jar], and follows up to five 301-308
     * redirects as GET. Returns the final body, or null when a redirect has no
     * Location or the hop limit is used up.
     */
    private fun request(
        url: String,
        method: String,
        body: String?,
        jar: MutableMap<String, String>,
    ): String? {
        var target = url
        var verb = method
        var payload = body
        repeat(5) { // safety: at most 5 hops
            val c = (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = verb
                instanceFollowRedirects = false
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
                if (jar.isNotEmpty()) {
                    setRequestProperty(
                        "Cookie",
                        jar.entries.joinToString("; ") { "${it.key}=${it.value}" },
                    )
                }
                if (verb == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
            }

            if (verb == "POST" && payload != null) {
                c.outputStream.use { it.write(payload!!.toByteArray(Charsets.UTF_8)) }
            }

            // Merge Set-Cookie into the jar so the session persists across hops.
            c.headerFields?.filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }
                ?.values?.flatten()?.forEach { setCookie ->
                    val nameVal = setCookie.substringBefore(';')
                    val name = nameVal.substringBefore('=').trim()
                    val value = nameVal.substringAfter('=', "").trim()
                    if (name.isNotEmpty()) jar[name] = value
                }

            val code = c.responseCode
            if (code in 301..308) {
                val location = c.getHeaderField("Location") ?: return null
                c.disconnect()
                target = if (location.startsWith("http")) location
                else URL(URL(target), location).toString()
                verb = "GET"
                payload = null
                return@repeat // follow the redirect
            }

            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val result = stream?.bufferedReader()?.use { it.readText() }
            c.disconnect()
            return result ?: ""
        }
        return null
    }

    private fun md5(s: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
