/*
 * Tests printing end to end under Robolectric. Before each test two bonded printers are set up,
 * the bridges are taken from a real kiosk page, and the printed bytes are read from the shadow
 * RFCOMM socket's output sink. Results arrive asynchronously, so the tests wait with drain or
 * waitFor until the page callback, a toast or the status line shows the outcome. The receipt test
 * checks the exact ESC/POS encoding, and the other tests check error messages, fallback choices
 * and the setup screen.
 */
package com.ralrezo.system

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.provider.Settings
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var kitchen: BluetoothDevice
    private lateinit var counter: BluetoothDevice

    @Before
    fun pairTwoPrinters() {
        // ReceiptPrinter reads bonded devices and names with no permission check of its own, so
        // the permission is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        kitchen = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Kitchen") }
        counter = adapter.getRemoteDevice("66:77:88:99:AA:BB").also { shadowOf(it).setName("Counter") }
        // Insertion order makes Kitchen the first paired printer: it is the fallback in send when
        // neither an address nor a last address exists, and it comes first in getPairedDevices.
        shadowOf(adapter).setBondedDevices(linkedSetOf(kitchen, counter))
    }

    /** The RFCOMM socket the next print connects through (Robolectric hands out one). */
    private fun socket() = kitchen.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * A kiosk that has gone through setup, so the bridges are the ones MainActivity registered.
     */
    private fun kioskPage() = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webView)

    /**
     * The last script that ran on the page, which is the bridge's callback; it stays null until a
     * print ends.
     */
    private fun callback(web: WebView) = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun `PrinterBridge prints a receipt as ESC-POS and answers the page`() {
        val web = kioskPage()
        val bridge = shadowOf(web).getJavascriptInterface("PrinterBridge") as PrinterBridge
        assertTrue(bridge.isAvailable())
        // Lists both devices in bond order, each with its name and address.
        assertEquals("""[{"name":"Kitchen","address":"00:11:22:33:44:55"},{"name":"Counter","address":"66:77:88:99:AA:BB"}]""",
            bridge.getPairedDevices())

        val lines = JSONArray()
            .put(JSONObject().put("type", "text").put("text", "CAFE").put("align", "center").put("bold", true).put("size", "large"))
            .put(JSONObject().put("type", "row").put("left", "Latte").put("right", "3.50"))
            .put(JSONObject().put("type", "divider"))
            .put(JSONObject().put("type", "text").put("text", "Tall").put("align", "right").put("size", "tall"))
            .put(JSONObject().put("type", "qr").put("data", "https://x.example/r/1").put("align", "center").put("size", 5))
        val receipt = JSONObject().put("address", counter.address).put("autoCut", true).put("lines", lines)
        val sink = shadowOf(socket()).outputStreamSink
        bridge.printReceipt("r-1", receipt.toString())
        val out = drain(sink) { callback(web) != null }

        // Every receipt starts with ESC @, the INIT bytes.
        assertTrue(out.startsWith("\u001b@"))
        // The style for this line is centered (ESC a 1), bold (ESC E 1) and large (GS ! 0x11), as
        // style() maps it.
        assertTrue(out.contains("\u001ba\u0001\u001bE\u0001\u001d!\u0011CAFE\n"))
        // Worked row: the right side "3.50" is 4 characters, so room = 48 - 4 - 1 = 43. "Latte" is
        // padded to 44, giving 5 letters plus 39 spaces, and "3.50" ends exactly at column 48.
        assertTrue(out.contains("\u001ba\u0000\u001bE\u0000\u001d!\u0000Latte" + " ".repeat(39) + "3.50\n"))
        // The divider line is 48 dashes, one per column.
        assertTrue(out.contains("-".repeat(48) + "\n"))
        assertTrue(out.contains("\u001ba\u0002\u001bE\u0000\u001d!\u0001Tall\n"))
        // The QR line first resets bold and size, then sets model 2 and module size 5. The data is
        // stored with a length of 21 data bytes + 3 = 24 (0x18, high byte 0), and then printed.
        assertTrue(out.contains("\u001ba\u0001\u001bE\u0000\u001d!\u0000" +
            "\u001d(k\u0004\u00001A2\u0000" + "\u001d(k\u0003\u00001C\u0005" +
            "\u001d(k\u0018\u00001P0https://x.example/r/1" + "\u001d(k\u0003\u00001Q0"))
        // The four-newline feed comes before the cut, because autoCut is true.
        assertTrue(out.endsWith("\n\n\n\n\u001dV\u0000"))
        assertEquals("window.PrinterCallback && window.PrinterCallback(\"r-1\", true, \"OK\");", callback(web))
    }

    @Test
    fun `PrinterBridge answers false with the reason when nothing can print`() {
        val web = kioskPage()
        val bridge = shadowOf(web).getJavascriptInterface("PrinterBridge") as PrinterBridge

        // Sets a connect error on the socket that the next print will use.
        socket().also { shadowOf(it).setConnectException(IOException("connection refused")) }.close()
        bridge.printText("r-2", counter.address, "hello")
        waitFor { callback(web) != null }
        // The reason is built in send from the device name and the connect error's message.
        assertTrue(callback(web), callback(web).contains("(\"r-2\", false, \"Couldn't print on Counter: connection refused\")"))

        // With no bonds and a blank address, send finds no target; the earlier print failed, so it
        // stored no last address.
        shadowOf(adapter).setBondedDevices(emptySet())
        bridge.printText("r-3", " ", "hello")
        // Waits for r-3 specifically, because r-2's callback is already there.
        waitFor { callback(web).contains("r-3") }
        assertTrue(callback(web), callback(web).contains("(\"r-3\", false, \"No printer: pair a Bluetooth printer first.\")"))
    }

    @Test
    fun `CafePosBridge prints plain text on the default printer and drops blank text`() {
        val web = kioskPage()
        val bridge = shadowOf(web).getJavascriptInterface("CafePosBridge") as CafePosBridge
        val sink = shadowOf(socket()).outputStreamSink
        // Whitespace-only text prints nothing: the sink receives only the second job.
        bridge.printKitchen("  \n ")
        bridge.printKitchen("Table 4\n2x Soup")
        val out = drain(sink) { it.endsWith("\u001dV\u0000") }
        // text() adds one newline and FEED adds four, so five newlines come before the cut.
        assertEquals("\u001b@Table 4\n2x Soup\n\n\n\n\n\u001dV\u0000", out)

        shadowOf(adapter).setEnabled(false)
        // With Bluetooth off, send throws, and the message reaches a toast prefixed with "Printer:
        // ".
        bridge.printReceipt("Receipt")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Printer: Bluetooth is off or not available.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `the setup screen lists the printers and prints the samples to the selected one`() {
        val screen = Robolectric.buildActivity(PrinterTestActivity::class.java).setup().get()
        val devices = screen.findViewById<RadioGroup>(R.id.rgDevices)
        val status = screen.findViewById<TextView>(R.id.tvStatus)
        assertEquals(2, devices.childCount)
        // The first paired printer is preselected, and its radio button carries the address as its
        // tag.
        assertEquals(kitchen.address, devices.findViewById<RadioButton>(devices.checkedRadioButtonId).tag)

        var sink = shadowOf(socket()).outputStreamSink
        screen.findViewById<Button>(R.id.btnTestReceipt).performClick()
        var out = drain(sink) { status.text.startsWith("✓") }
        // Worked total row: "65.00" is 5 characters, so "TOTAL" is padded to 43, which is 5
        // letters plus 38 spaces.
        assertTrue(out.contains("ACME TRADING CO\n") && out.contains("TOTAL" + " ".repeat(38) + "65.00\n"))
        assertEquals("✓ Sent to printer. Check the paper.", status.text.toString())

        ShadowBluetoothDevice.reset() // a fresh socket for the second print
        sink = shadowOf(socket()).outputStreamSink
        (devices.getChildAt(1) as RadioButton).isChecked = true
        screen.findViewById<Button>(R.id.btnTestQr).performClick()
        out = drain(sink) { it.endsWith("\u001dV\u0000") }
        assertTrue(out.contains("1P0https://receipt-demo.example/sample\u001d(k"))
        // send saves the target only after a successful write, so Counter is now the last address.
        assertEquals(counter.address,
            app.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE).getString("last_address", null))

        screen.findViewById<Button>(R.id.btnBtSettings).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.findViewById<Button>(R.id.btnChangePin).performClick()
        assertEquals(ChangePinActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the setup screen says when there is no Bluetooth, no printer or no selection`() {
        shadowOf(adapter).setEnabled(false)
        val screen = Robolectric.buildActivity(PrinterTestActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.tvStatus)
        // With Bluetooth off, the screen reports that instead of listing devices.
        assertEquals("Bluetooth is not available on this device.", status.text.toString())

        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(emptySet())
        screen.findViewById<Button>(R.id.btnRefresh).performClick()
        // Refresh reads the bonds again, and the empty set gives the no-devices message.
        assertTrue(status.text.startsWith("No paired Bluetooth devices."))

        screen.findViewById<Button>(R.id.btnTestReceipt).performClick()
        // With nothing to select, a test print is refused before anything is sent.
        assertEquals("Select a printer first.", status.text.toString())
    }
}
