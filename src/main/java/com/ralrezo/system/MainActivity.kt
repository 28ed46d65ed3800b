/*
 * Loads the POS page into a WebView, exposes two script bridges that print through one shared
 * receipt printer, and watches page loads to drive the progress bar, an error panel and the return
 * to sign-in. onCreate wires the views and the WebView client. onResume re-enters lock task
 * whenever the app is device owner. The back key walks the page history and, on the first page,
 * opens the PIN dialog in askPin. A correct PIN stops lock task and opens the printer setup
 * screen, while a wrong one only shows a toast.
 */
package com.ralrezo.system

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The kiosk: the POS page in a WebView with the print bridges, kept in lock task when the app is
 * device owner. Leaving it (back past the first page) asks the setup PIN.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Loaded first, and also the address whose session is cleared when the login page turns up.
     */
    companion object {
        const val POS_URL = "https://cafepos.example/pos/"
    }

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        errorView = findViewById(R.id.errorView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Keeps the WebView's default string and adds the token after one space, which
            // KioskTest checks with endsWith.
            userAgentString = "$userAgentString ${BuildConfig.UA_TOKEN}"
        }
        // Both bridges print through this one instance.
        val printer = ReceiptPrinter(applicationContext)
        webView.addJavascriptInterface(PrinterBridge(webView, printer), "PrinterBridge")
        webView.addJavascriptInterface(CafePosBridge(webView, printer), "CafePosBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // The server sends an ended session back to its login page.
                if (url.contains("/login.do")) {
                    // The session is cleared before sign-in opens; otherwise LoginActivity would
                    // see a live session and go straight back to the kiosk.
                    SessionAuth.clearSession(this@MainActivity, POS_URL)
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    // Finishing drops the kiosk from the back stack, so back from sign-in cannot
                    // return to the ended page.
                    finish()
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main-frame load shows the panel; failures of images, scripts and
                // other subresources are ignored.
                if (request.isForMainFrame) errorView.visibility = View.VISIBLE
            }
        }
        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<Button>(R.id.retryButton).setOnClickListener {
            // The panel is hidden before the reload and comes back only on a new main-frame error.
            errorView.visibility = View.GONE
            webView.reload()
        }
        webView.loadUrl(POS_URL)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so lock task is entered again after returning from the setup
        // screen opened by the PIN dialog.
        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (dpm.isDeviceOwnerApp(packageName)) {
            // The admin component has to allow the package before startLockTask can pin the screen
            // without asking the user; without device owner, nothing is pinned.
            dpm.setLockTaskPackages(ComponentName(this, KioskDeviceAdminReceiver::class.java), arrayOf(packageName))
            startLockTask()
        }
    }

    @Deprecated("Back is the kiosk's exit: it asks the PIN")
    override fun onBackPressed() {
        // Back navigates inside the page first, so the PIN is asked only once the page has no
        // history left.
        if (webView.canGoBack()) webView.goBack() else askPin()
    }

    private fun askPin() {
        val pin = EditText(this).apply {
            // Shows a numeric keypad and masks the digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.kiosk_unlock_title)
            .setMessage(R.string.kiosk_unlock_message)
            .setView(pin)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (PinManager.verify(this, pin.text.toString())) {
                    // Leaves lock task before the setup screen opens, so the cashier can move
                    // freely there.
                    stopLockTask()
                    Toast.makeText(this, R.string.kiosk_unlocked, Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this, PrinterTestActivity::class.java))
                } else {
                    Toast.makeText(this, R.string.kiosk_wrong_pin, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
