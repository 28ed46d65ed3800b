/*
 * Tests the PIN change screen's checks and the recovery path that resets a forgotten PIN. save
 * fills the three fields, taps Save and reads the status line, so each call shows which single
 * check failed. The recovery test follows the intent sent by the forgot button into
 * RecoveryActivity. It then computes support's answer the same way RecoveryActivity does.
 */
package com.ralrezo.system

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun changePin() = Robolectric.buildActivity(ChangePinActivity::class.java).setup().get()

    /** Types the three fields, taps Save and returns the status line. */
    private fun ChangePinActivity.save(current: String, new: String, confirm: String): String {
        findViewById<EditText>(R.id.etCurrentPin).setText(current)
        findViewById<EditText>(R.id.etNewPin).setText(new)
        findViewById<EditText>(R.id.etConfirmPin).setText(confirm)
        findViewById<Button>(R.id.btnSavePin).performClick()
        return findViewById<TextView>(R.id.tvPinStatus).text.toString()
    }

    @Test
    fun `change the PIN from the default`() {
        val screen = changePin()
        // With no PIN set, the screen reports that the default is in use.
        assertEquals(screen.getString(R.string.pin_using_default), screen.findViewById<TextView>(R.id.tvPinStatus).text.toString())
        // The current PIN is checked first: 0000 is refused even though the new pair is valid.
        assertEquals(screen.getString(R.string.pin_current_wrong), screen.save("0000", "5678", "5678"))
        assertEquals(screen.getString(R.string.pin_too_short, 4), screen.save("1234", "567", "567"))
        // A PIN with a non-digit gets the same too-short message, with 4 as the minimum, as a PIN
        // that really is short.
        assertEquals(screen.getString(R.string.pin_too_short, 4), screen.save("1234", "56a8", "56a8"))
        assertEquals(screen.getString(R.string.pin_mismatch), screen.save("1234", "5678", "5679"))
        assertFalse(screen.isFinishing)

        // Only a fully valid save finishes the screen; after it the new PIN verifies and the old
        // default does not.
        screen.save("1234", "5678", "5678")
        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.pin_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(PinManager.verify(app, "5678"))
        assertFalse(PinManager.verify(app, "1234"))
    }

    @Test
    fun `a forgotten PIN is reset with support's response to the recovery code`() {
        // A non-default PIN, so that the reset back to the default can be seen.
        PinManager.setPin(app, "5678")
        val changePin = changePin()
        changePin.findViewById<Button>(R.id.btnForgotPin).performClick()
        // Starts RecoveryActivity with the intent that the forgot button sent.
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java, shadowOf(changePin).nextStartedActivity).setup().get()
        val code = screen.findViewById<TextView>(R.id.tvRecoveryCode).text.toString()
        // The code is a random number below 1,000,000, zero-padded to six digits.
        assertTrue(code, code.matches(Regex("\\d{6}")))

        val response = screen.findViewById<EditText>(R.id.etResponse)
        val verify = screen.findViewById<Button>(R.id.btnVerifyRecovery)
        // Both an empty answer and eight zeros fail and leave the PIN unchanged.
        for (wrong in listOf("", "00000000")) {
            response.setText(wrong)
            verify.performClick()
            assertEquals(screen.getString(R.string.recovery_wrong), screen.findViewById<TextView>(R.id.tvRecoveryStatus).text.toString())
            assertTrue(PinManager.verify(app, "5678"))
        }

        // What support computes: the first 8 hex digits of SHA-256(code + application id).
        val digest = MessageDigest.getInstance("SHA-256").digest((code + "com.ralrezo.system.mobile").toByteArray())
        // Four digest bytes give eight hex digits; upper case and the padding spaces still pass
        // because RecoveryActivity trims the answer and compares ignoring case.
        response.setText(" " + digest.take(4).joinToString("") { "%02X".format(it) } + " ")
        verify.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.recovery_success), ShadowToast.getTextOfLatestToast())
        // After the reset, the default 1234 verifies again.
        assertTrue(PinManager.verify(app, "1234"))
    }
}
