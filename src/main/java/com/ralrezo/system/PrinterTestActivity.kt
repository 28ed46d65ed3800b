/*
 * Runs a printer test screen. On creation and on Refresh, it asks for the Bluetooth connect
 * permission where the platform needs it. It then fills a radio group with the paired devices, and
 * each button keeps its device address as its tag. The print buttons read the checked address and
 * build a sample receipt JSON. They send it on a background thread and report the outcome in the
 * status text on the UI thread.
 */
package com.ralrezo.system

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic screen for the Bluetooth receipt printer. Lists the device's
 * paired Bluetooth devices, links to Android's own Bluetooth settings and the
 * PIN change screen, sends a sample receipt through [ReceiptPrinter], and
 * shows success/failure inline.
 */
class PrinterTestActivity : AppCompatActivity() {

    /**
     * Created on first use, by which time the activity has a context; creating it during
     * construction would be too early.
     */
    private val printer by lazy { ReceiptPrinter(applicationContext) }
    private lateinit var rgDevices: RadioGroup
    private lateinit var tvStatus: TextView
    /**
     * Runs test prints one after another; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Registered as a field so registration happens before the activity starts. The callback
     * ignores the grant result and always reloads, and loadDevices then reports any failure in the
     * status text.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { loadDevices() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_test)

        rgDevices = findViewById(R.id.rgDevices)
        tvStatus = findViewById(R.id.tvStatus)

        findViewById<Button>(R.id.btnRefresh).setOnClickListener { ensurePermissionThenLoad() }
        findViewById<Button>(R.id.btnTestReceipt).setOnClickListener { printSample(withQr = false) }
        findViewById<Button>(R.id.btnTestQr).setOnClickListener { printSample(withQr = true) }
        findViewById<Button>(R.id.btnBtSettings).setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            } catch (e: Exception) {
                setStatus("Couldn't open Bluetooth settings.")
            }
        }
        findViewById<Button>(R.id.btnChangePin).setOnClickListener {
            startActivity(Intent(this, ChangePinActivity::class.java))
        }

        ensurePermissionThenLoad()
    }

    private fun ensurePermissionThenLoad() {
        // Below Android 12 (API 31), or once the permission is held, devices load at once with no
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
        } else {
            loadDevices()
        }
    }

    private fun loadDevices() {
        // Clearing first means every early return below leaves no buttons, so an outdated
        // selection cannot be printed to.
        rgDevices.removeAllViews()
        if (!printer.isBluetoothAvailable()) {
            setStatus("Bluetooth is not available on this device.")
            return
        }
        val devices = try {
            printer.pairedPrinters()
        } catch (e: Exception) {
            setStatus("Error reading paired devices: ${e.message}")
            return
        }
        if (devices.isEmpty()) {
            setStatus("No paired Bluetooth devices.\nTap “Bluetooth settings” and pair your printer, then Refresh.")
            return
        }
        // The first device is pre-checked, so with devices [A, B] a test can print to A without a
        // tap.
        devices.forEachIndexed { index, (name, address) ->
            val rb = RadioButton(this).apply {
                text = "$name\n$address"
                id = View.generateViewId()
                tag = address
                textSize = 16f
                // Converts 12dp to pixels, for example 36 px at density 3.0.
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
            rgDevices.addView(rb)
            if (index == 0) rb.isChecked = true
        }
        setStatus("Loaded ${devices.size} paired device(s). Select one, then print a test.")
    }

    /**
     * Returns null when nothing is checked or the checked button's tag is not a String;
     * printSample treats both cases as "no printer".
     */
    private fun selectedAddress(): String? {
        val checkedId = rgDevices.checkedRadioButtonId
        if (checkedId == View.NO_ID) return null
        return rgDevices.findViewById<RadioButton>(checkedId)?.tag as? String
    }

    private fun printSample(withQr: Boolean) {
        val address = selectedAddress()
        if (address == null) {
            setStatus("Select a printer first.")
            return
        }
        setStatus("Printing… connecting to $address")
        io.execute {
            // runCatching turns any exception from the printer into a failed Result, and its
            // message is shown below.
            val result = runCatching {
                printer.printReceipt(sampleReceiptJson(address, withQr))
            }
            // The status view may only be changed on the UI thread, so the result is handed back
            // there.
            runOnUiThread {
                if (result.isSuccess) {
                    setStatus("✓ Sent to printer. Check the paper.")
                } else {
                    setStatus("✗ Failed: ${result.exceptionOrNull()?.message}")
                }
            }
        }
    }

    private fun sampleReceiptJson(address: String, withQr: Boolean): String {
        // Digit ruler of 48 characters, to see how many columns fit on the paper.
        val ruler = (1..48).joinToString("") { (it % 10).toString() }

        val lines = JSONArray()
        // These local helpers each add one JSON object to lines, marked by a type of "text", "row"
        // or "divider". Text lines default to left alignment, normal size and not bold.
        fun text(
            text: String,
            align: String = "left",
            bold: Boolean = false,
            size: String = "normal"
        ) = lines.put(JSONObject()
            .put("type", "text")
            .put("text", text)
            .put("align", align)
            .put("bold", bold)
            .put("size", size))

        fun row(left: String, right: String, bold: Boolean = false) = lines.put(JSONObject()
            .put("type", "row")
            .put("left", left)
            .put("right", right)
            .put("bold", bold))

        fun divider() = lines.put(JSONObject().put("type", "divider"))

        text("ACME TRADING CO", align = "center", bold = true, size = "large")
        text("Printer Test Receipt", align = "center")
        divider()
        text("Paper: 48 cols (80mm)")
        text(ruler)
        divider()
        row("Item A", "45.00")
        row("Item B x2", "20.00")
        divider()
        row("TOTAL", "65.00", bold = true)
        divider()
        text("Style check:", bold = true)
        text("tall text", size = "tall")
        text("wide text", size = "wide")
        text("large text", size = "large")
        divider()
        text("Thank you!", align = "center")

        // Only the QR test button adds the QR line, which is centred with size 6.
        if (withQr) {
            lines.put(JSONObject()
                .put("type", "qr")
                .put("data", "https://receipt-demo.example/sample")
                .put("align", "center")
                .put("size", 6))
        }

        // printReceipt receives no separate address, so the target printer is the address written
        // into this JSON.
        return JSONObject()
            .put("address", address)
            .put("autoCut", true)
            .put("lines", lines)
            .toString()
    }

    /**
     * shutdown stops new jobs from being accepted but lets a print that is already queued finish.
     */
    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    private fun setStatus(message: String) {
        tvStatus.text = message
    }
}
