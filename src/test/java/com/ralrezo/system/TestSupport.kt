package com.ralrezo.system

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (work posted from other threads lands there). */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", done())
}

/** Reads what is written to a printer socket's (1 KB) pipe until [done]; as ISO-8859-1 text. */
fun drain(sink: InputStream, done: (String) -> Boolean): String {
    val bytes = ByteArrayOutputStream()
    waitFor {
        while (sink.available() > 0) bytes.write(sink.read())
        done(bytes.toString(Charsets.ISO_8859_1.name()))
    }
    return bytes.toString(Charsets.ISO_8859_1.name())
}

/** What the WebView engine hands to onReceivedError for a failed page. */
fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val hostLookupError = object : WebResourceError() {
    override fun getErrorCode() = -2
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

/** The first view of type [type] in this tree (for views that have no id, as in a dialog). */
fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
