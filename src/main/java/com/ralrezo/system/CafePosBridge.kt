package com.ralrezo.system

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import java.util.concurrent.Executors

/**
 * JavaScript interface that lets the POS web app print plain-text customer receipts
 * and kitchen tickets on the [ReceiptPrinter].
 *
 * All print jobs run off the UI thread (a dedicated single-thread executor serialises
 * jobs) and never throw into JavaScript on a printer error; failures are shown as a toast.
 */
class CafePosBridge(
    private val webView: WebView,
    private val printer: ReceiptPrinter,
) {

    // Single worker: print jobs run one at a time so they can't interleave.
    private val io = Executors.newSingleThreadExecutor()

    /** Print a plain-text customer receipt. */
    @JavascriptInterface
    fun printReceipt(text: String) = submit(text)

    /** Print a plain-text kitchen ticket. */
    @JavascriptInterface
    fun printKitchen(text: String) = submit(text)

    /**
     * Blank text is dropped before queuing, so an empty print call from the page never reaches the
     * printer or produces a toast.
     */
    private fun submit(text: String) {
        if (text.isBlank()) return
        io.execute {
            runCatching {
                printer.printPlainText(null, text)
            }.onFailure { err ->
                toast("Printer: ${err.message ?: "print failed"}")
            }
        }
    }

    /**
     * Called from the executor thread; posting to the WebView moves the Toast onto the UI thread,
     * where Android requires it to be shown.
     */
    private fun toast(message: String) {
        webView.post { Toast.makeText(webView.context, message, Toast.LENGTH_LONG).show() }
    }
}
