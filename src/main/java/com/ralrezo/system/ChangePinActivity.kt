/*
 * The screen lets a user replace the kiosk PIN: the save button checks the typed current PIN
 * against PinManager, which accepts DEFAULT_PIN until a custom PIN is stored, then checks the new
 * PIN's format and its confirmation, and only then stores it and closes. Cancel simply closes the
 * screen, and the forgot button opens RecoveryActivity.
 */
package com.ralrezo.system

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * PIN change screen. Verifies the current PIN, then sets a new one (stored salted +
 * hashed).
 */
class ChangePinActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pin)

        val current = findViewById<EditText>(R.id.etCurrentPin)
        val new = findViewById<EditText>(R.id.etNewPin)
        val confirm = findViewById<EditText>(R.id.etConfirmPin)
        val status = findViewById<TextView>(R.id.tvPinStatus)

        // The default-PIN notice appears only while no salt and hash are stored; otherwise the
        // status line keeps its layout text.
        if (!PinManager.isCustomPinSet(this)) {
            status.text = getString(R.string.pin_using_default)
        }

        findViewById<Button>(R.id.btnSavePin).setOnClickListener {
            val cur = current.text.toString()
            val nw = new.text.toString()
            val cf = confirm.text.toString()
            when {
                // The checks run in this order, so a wrong current PIN is reported first. For
                // example, "0000" against the default "1234" with new PIN "12" shows
                // pin_current_wrong, not the length message.
                !PinManager.verify(this, cur) ->
                    status.text = getString(R.string.pin_current_wrong)
                // isValidNewPin also rejects non-digits, so "12a4" fails here even though the
                // message names only MIN_PIN_LENGTH.
                !PinManager.isValidNewPin(nw) ->
                    status.text = getString(R.string.pin_too_short, PinManager.MIN_PIN_LENGTH)
                nw != cf ->
                    status.text = getString(R.string.pin_mismatch)
                else -> {
                    // A fresh salt is written on every save, so saving the same PIN twice stores
                    // different hashes.
                    PinManager.setPin(this, nw)
                    Toast.makeText(this, R.string.pin_saved, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
        findViewById<Button>(R.id.btnCancelPin).setOnClickListener { finish() }

        // Forgot the PIN → open the recovery screen.
        findViewById<Button>(R.id.btnForgotPin).setOnClickListener {
            // This screen is not finished, so backing out of recovery returns here.
            startActivity(Intent(this, RecoveryActivity::class.java))
        }
    }
}
