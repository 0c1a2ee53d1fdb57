/*
 * Derives and checks password hashes with PBKDF2-HMAC-SHA256 at 120000 iterations and a 256-bit
 * key, over a random per-password salt, keeping salt and hash as Base64. matchesPassword
 * recomputes the hash from the candidate and stored salt and compares the bytes with
 * MessageDigest.isEqual. matchesMasterPassword first turns the candidate into its lowercase hex
 * SHA-256 digest, then hashes that with the built-in salt and compares against the built-in hex
 * hash.
 */
package eu.dorretix.imgroupkiosklauncher

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordManager {
  private const val SALT_LENGTH_BYTES = 16
  private const val ITERATION_COUNT = 120000
  private const val KEY_LENGTH_BITS = 256
  /**
   * Hex of the PBKDF2 hash (as createPasswordHash, with MASTER_PASSWORD_SALT) of the hex SHA-256
   * digest of the master password; 64 hex characters decode to 32 bytes.
   */
  private const val MASTER_PASSWORD_HASH =
    "50669765d8eaab04458cc1432ee280c2a67b20b39ad6cd0b164e2fd5ffb8d6b0"
  private const val MASTER_PASSWORD_SALT = "9bxo+1q7dXBEa0ZjzHLxof=="

  /**
   * 16 random bytes encode to 24 Base64 characters, ending in "==".
   */
  fun createSalt(): String {
    val bytes = ByteArray(SALT_LENGTH_BYTES)
    SecureRandom().nextBytes(bytes)
    return Base64.getEncoder().encodeToString(bytes)
  }

  /**
   * The output is 32 bytes, or 44 Base64 characters. A salt that is not valid Base64 throws
   * IllegalArgumentException, which both match methods catch. The finally block clears the spec's
   * copy of the password chars even if derivation throws.
   */
  fun createPasswordHash(password: String, saltBase64: String): String {
    val saltBytes = Base64.getDecoder().decode(saltBase64)
    val spec = PBEKeySpec(password.toCharArray(), saltBytes, ITERATION_COUNT, KEY_LENGTH_BITS)
    val hash = try {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      spec.clearPassword()
    }
    return Base64.getEncoder().encodeToString(hash)
  }

  fun matchesPassword(
    password: String,
    saltBase64: String,
    expectedHashBase64: String
  ): Boolean {
    // Empty inputs return false without running the costly derivation.
    if (password.isEmpty() || saltBase64.isEmpty() || expectedHashBase64.isEmpty()) {
      return false
    }
    return try {
      val candidateHash = createPasswordHash(password, saltBase64)
      val candidateBytes = Base64.getDecoder().decode(candidateHash)
      val expectedBytes = Base64.getDecoder().decode(expectedHashBase64)
      MessageDigest.isEqual(candidateBytes, expectedBytes)
    } catch (_: IllegalArgumentException) {
      false
    }
  }

  fun matchesMasterPassword(password: String): Boolean {
    if (password.isEmpty() || MASTER_PASSWORD_HASH.isEmpty()) {
      return false
    }
    return try {
      val digest = MessageDigest.getInstance("SHA-256")
      // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
      // string. That string, not the raw password, is what goes into PBKDF2.
      val passwordDigestHex = digest.digest(password.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
      val candidateHash =
        Base64.getDecoder().decode(createPasswordHash(passwordDigestHex, MASTER_PASSWORD_SALT))
      val expectedHash = hexToByteArray(MASTER_PASSWORD_HASH)
      MessageDigest.isEqual(candidateHash, expectedHash)
    } catch (_: IllegalArgumentException) {
      false
    }
  }

  /**
   * An odd length fails require and a non-hex pair throws NumberFormatException; both are
   * IllegalArgumentException, which matchesMasterPassword catches. As an example, "ff" parses to
   * 255 and then converts to byte -1.
   */
  private fun hexToByteArray(value: String): ByteArray {
    require(value.length % 2 == 0)
    val output = ByteArray(value.length / 2)
    for (index in output.indices) {
      val hexByte = value.substring(index * 2, index * 2 + 2)
      output[index] = hexByte.toInt(16).toByte()
    }
    return output
  }
}
