/*
 * Exposes Bluetooth receipt printing to JavaScript in a WebView. Device queries answer at once on
 * the calling thread. Print calls are queued on one background thread, and each result goes back
 * to the page as a script that calls window.PrinterCallback, posted to the WebView.
 */
package com.ralrezo.system

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript → native Bluetooth printing bridge. Print calls run on a
 * background executor and post their result back to a
 * `window.PrinterCallback(requestId, ok, message)` function evaluated on the
 * WebView.
 */
class PrinterBridge(
    private val webView: WebView,
    private val printer: ReceiptPrinter
) {

    /**
     * One thread runs print jobs one at a time in the order they arrive, so two requests never use
     * the printer at once.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    @JavascriptInterface
    fun isAvailable(): Boolean = printer.isBluetoothAvailable()

    /** JSON array of `[{ "name": "...", "address": "..." }, ...]` paired devices */
    @JavascriptInterface
    fun getPairedDevices(): String = try {
        val arr = JSONArray()
        for ((name, address) in printer.pairedPrinters()) {
            arr.put(JSONObject().put("name", name).put("address", address))
        }
        arr.toString()
    } catch (e: Exception) {
        // Any failure while reading paired devices returns "[]", so the page always gets a
        // parseable array.
        JSONArray().toString()
    }

    @JavascriptInterface
    fun printReceipt(requestId: String, receiptJson: String) {
        io.execute {
            val result = runCatching { printer.printReceipt(receiptJson) }
            postResult(requestId, result)
        }
    }

    @JavascriptInterface
    fun printText(requestId: String, address: String, text: String) {
        io.execute {
            // A blank address becomes null, so "  " is passed to printPlainText as null.
            val result = runCatching { printer.printPlainText(address.takeIf { !it.isBlank() }, text) }
            postResult(requestId, result)
        }
    }

    private fun postResult(requestId: String, result: Result<Unit>) {
        val ok = result.isSuccess
        val message = if (ok) "OK" else (result.exceptionOrNull()?.message ?: "Print failed")
        // JSONObject.quote turns the id and message into valid JavaScript string literals even
        // when they contain quotes or newlines. The leading test skips the call when the page has
        // no PrinterCallback.
        val js = "window.PrinterCallback && window.PrinterCallback(" +
            JSONObject.quote(requestId) + ", " + ok + ", " + JSONObject.quote(message) + ");"
        // WebView calls must run on its UI thread, so the script is posted there instead of
        // running on the executor.
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
