package com.ralrezo.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prints on a paired Bluetooth ESC/POS printer over RFCOMM (serial port profile).
 *
 * Receipts come as JSON (`address`, `autoCut`, `lines` of type text / row / divider / qr) and
 * are encoded as ESC/POS commands; text goes out in the printer's default code page (IBM437).
 * Blocking: call off the UI thread. Failures are thrown with a readable message.
 */
@SuppressLint("MissingPermission") // BLUETOOTH_CONNECT is asked for by PrinterTestActivity
class ReceiptPrinter(private val context: Context) {

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val CODE_PAGE: Charset = Charset.forName("IBM437")
        private const val PREFS = "printer_prefs"
        private const val KEY_LAST_ADDRESS = "last_address"
        /** Paper width in characters (80 mm paper, font A). */
        private const val COLUMNS = 48

        private const val ESC = 0x1B
        private const val GS = 0x1D
        private val INIT = byteArrayOf(ESC.toByte(), '@'.code.toByte())
        private val FEED = "\n\n\n\n".toByteArray()
        private val CUT = byteArrayOf(GS.toByte(), 'V'.code.toByte(), 0)
    }

    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun isBluetoothAvailable(): Boolean = adapter?.isEnabled == true

    /** Bonded devices as (name, address); the address stands in for a missing name. */
    fun pairedPrinters(): List<Pair<String, String>> =
        adapter?.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }

    fun printReceipt(receiptJson: String) {
        val receipt = JSONObject(receiptJson)
        val out = ByteArrayOutputStream()
        out.write(INIT)
        val lines = receipt.optJSONArray("lines") ?: JSONArray()
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            when (line.optString("type")) {
                "text" -> {
                    style(out, line.optString("align"), line.optBoolean("bold"), line.optString("size"))
                    out.write(text(line.optString("text")))
                }
                "row" -> {
                    style(out, "left", line.optBoolean("bold"), "normal")
                    out.write(text(row(line.optString("left"), line.optString("right"))))
                }
                "divider" -> {
                    style(out, "left", false, "normal")
                    out.write(text("-".repeat(COLUMNS)))
                }
                "qr" -> {
                    style(out, line.optString("align"), false, "normal")
                    qr(out, line.optString("data"), line.optInt("size", 6))
                }
            }
        }
        style(out, "left", false, "normal")
        out.write(FEED)
        if (receipt.optBoolean("autoCut")) out.write(CUT)
        send(receipt.optString("address"), out.toByteArray())
    }

    fun printPlainText(address: String?, text: String) {
        send(address, INIT + text(text) + FEED + CUT)
    }

    private fun text(s: String): ByteArray = (if (s.endsWith("\n")) s else s + "\n").toByteArray(CODE_PAGE)

    /** Left text, then the right text flush with the last column; a long left side is cut. */
    private fun row(left: String, right: String): String {
        val room = (COLUMNS - right.length - 1).coerceAtLeast(0)
        return left.take(room).padEnd(COLUMNS - right.length) + right
    }

    /** ESC a (alignment), ESC E (bold), GS ! (character size). */
    private fun style(out: ByteArrayOutputStream, align: String, bold: Boolean, size: String) {
        val a = when (align) { "center" -> 1; "right" -> 2; else -> 0 }
        val s = when (size) { "tall" -> 0x01; "wide" -> 0x10; "large" -> 0x11; else -> 0 }
        out.write(byteArrayOf(ESC.toByte(), 'a'.code.toByte(), a.toByte()))
        out.write(byteArrayOf(ESC.toByte(), 'E'.code.toByte(), if (bold) 1 else 0))
        out.write(byteArrayOf(GS.toByte(), '!'.code.toByte(), s.toByte()))
    }

    /** GS ( k: QR model 2, module size, store the data, print it. */
    private fun qr(out: ByteArrayOutputStream, data: String, moduleSize: Int) {
        val bytes = data.toByteArray(Charsets.UTF_8)
        val len = bytes.size + 3
        fun gsk(vararg b: Int) = out.write(byteArrayOf(GS.toByte(), '('.code.toByte(), 'k'.code.toByte()) +
            ByteArray(b.size) { b[it].toByte() })
        gsk(4, 0, 0x31, 0x41, 0x32, 0)
        gsk(3, 0, 0x31, 0x43, moduleSize)
        gsk(len and 0xFF, len shr 8, 0x31, 0x50, 0x30)
        out.write(bytes)
        gsk(3, 0, 0x31, 0x51, 0x30)
        out.write('\n'.code)
    }

    /**
     * To [address]; when blank, to the printer that last printed successfully, else to the first
     * paired device.
     */
    private fun send(address: String?, bytes: ByteArray) {
        val bt = adapter?.takeIf { it.isEnabled }
            ?: throw IOException("Bluetooth is off or not available.")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val target = address?.takeIf { it.isNotBlank() }
            ?: prefs.getString(KEY_LAST_ADDRESS, null)
            ?: pairedPrinters().firstOrNull()?.second
            ?: throw IOException("No printer: pair a Bluetooth printer first.")
        // Discovery slows a connect down; from Android 12 cancelling it needs BLUETOOTH_SCAN.
        runCatching { bt.cancelDiscovery() }
        val device = bt.getRemoteDevice(target)
        try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.apply { write(bytes); flush() }
            }
        } catch (e: IOException) {
            throw IOException("Couldn't print on ${device.name ?: target}: ${e.message}", e)
        }
        prefs.edit().putString(KEY_LAST_ADDRESS, target).apply()
    }
}
