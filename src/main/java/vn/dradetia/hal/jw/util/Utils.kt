/*
 * Hashes text with SHA-512 over its UTF-8 bytes and returns the digest as lowercase hex.
 */
package vn.dradetia.hal.jw.util

import java.security.MessageDigest

object Utils {
    // Hàm tính toán hash SHA-512
    fun computeSHA512Hash(rawData: String): String {
        // Each of the 64 digest bytes becomes exactly two hex digits, including negative bytes, so
        // the result is always 128 characters.
        return MessageDigest
            .getInstance("SHA-512")
            .digest(rawData.toByteArray(charset = Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
