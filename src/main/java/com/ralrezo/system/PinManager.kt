package com.ralrezo.system

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Manages the kiosk setup / PIN gate.
 *
 * The PIN is NEVER stored in plain text. A random salt + SHA-256 of the
 * salt and PIN are persisted in SharedPreferences in [PREFS_NAME] ("pin_hash" /
 * "pin_salt"). Verification re-derives the hash with the stored salt and compares
 * values in constant time.
 *
 * First run (nothing stored) falls back to [DEFAULT_PIN] so the kiosk can be set up
 * immediately.
 */
object PinManager {

    private const val PREFS_NAME = "kiosk_prefs"
    private const val KEY_HASH = "pin_hash"
    private const val KEY_SALT = "pin_salt"

    /** PIN accepted when no custom PIN has ever been set. */
    const val DEFAULT_PIN = "1234"

    /** Minimum length a new PIN must satisfy. */
    const val MIN_PIN_LENGTH = 4

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True once the user has set their own PIN (replacing the default). */
    fun isCustomPinSet(context: Context): Boolean =
        prefs(context).contains(KEY_HASH) && prefs(context).contains(KEY_SALT)

    /** Returns true if [input] matches the stored PIN (or the default if none set). */
    fun verify(context: Context, input: String): Boolean {
        // Both keys must be present; if either is missing, the default PIN is accepted.
        if (!isCustomPinSet(context)) {
            // Nothing persisted yet — accept the default so first run works.
            return input == DEFAULT_PIN
        }
        // These null checks return false rather than throwing if a key disappears between the
        // check above and this read.
        val salt = prefs(context).getString(KEY_SALT, null) ?: return false
        val storedHash = prefs(context).getString(KEY_HASH, null) ?: return false
        // NO_WRAP matches the encoding used in setPin, so the decoded bytes equal the original
        // salt.
        val saltBytes = Base64.decode(salt, Base64.NO_WRAP)
        val candidate = hash(input, saltBytes)
        return constantTimeEquals(candidate, storedHash)
    }

    /** Persists [newPin] as the new PIN with a fresh random salt. Caller validates length/current PIN. */
    fun setPin(context: Context, newPin: String) {
        // A fresh 16-byte salt is generated on every call, so setting the same PIN twice stores
        // different hashes.
        val saltBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Salt and hash are written in one edit so they stay paired; apply() persists them
        // asynchronously.
        prefs(context).edit()
            .putString(KEY_SALT, Base64.encodeToString(saltBytes, Base64.NO_WRAP))
            .putString(KEY_HASH, hash(newPin, saltBytes))
            .apply()
    }

    /** True if [pin] meets the minimum length and is all digits. */
    fun isValidNewPin(pin: String): Boolean =
        pin.length >= MIN_PIN_LENGTH && pin.all { it.isDigit() }

    /** Clears any custom PIN, reverting to [DEFAULT_PIN]. */
    fun reset(context: Context) {
        // Removing both keys makes isCustomPinSet false, so verify falls back to DEFAULT_PIN.
        prefs(context).edit().remove(KEY_HASH).remove(KEY_SALT).apply()
    }

    /**
     * The digest covers the salt bytes followed by the UTF-8 PIN; the 32-byte SHA-256 output
     * encodes to 44 Base64 characters.
     */
    private fun hash(pin: String, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        md.update(pin.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
    }

    /** Constant-time string compare to avoid timing side-channels on the PIN hash. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Hashes from this class are always 44 characters, so this early exit only triggers on a
        // malformed stored value.
        if (a.length != b.length) return false
        var diff = 0
        // Differences are OR-accumulated without breaking out of the loop, so every character is
        // compared.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
