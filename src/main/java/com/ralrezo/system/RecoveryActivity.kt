package com.ralrezo.system

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Forgotten PIN: shows a fresh recovery code that the cashier reads to support; support's response
 * (the first 8 hex digits of SHA-256 over the code followed by the application id) resets the PIN
 * to the default.
 */
class RecoveryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery)

        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        findViewById<TextView>(R.id.tvRecoveryCode).text = code
        val response = findViewById<EditText>(R.id.etResponse)
        val status = findViewById<TextView>(R.id.tvRecoveryStatus)

        findViewById<Button>(R.id.btnVerifyRecovery).setOnClickListener {
            if (response.text.toString().trim().equals(expectedResponse(code), ignoreCase = true)) {
                PinManager.reset(this)
                Toast.makeText(this, R.string.recovery_success, Toast.LENGTH_LONG).show()
                finish()
            } else {
                status.text = getString(R.string.recovery_wrong)
            }
        }
        findViewById<Button>(R.id.btnCancelRecovery).setOnClickListener { finish() }
    }

    private fun expectedResponse(code: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest((code + BuildConfig.APPLICATION_ID).toByteArray(Charsets.UTF_8))
            .take(4).joinToString("") { "%02x".format(it) }
}
