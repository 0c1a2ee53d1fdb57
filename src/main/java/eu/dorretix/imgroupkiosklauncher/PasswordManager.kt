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
   * Hex of an unsalted SHA-256 digest; 64 hex characters decode to 32 bytes.
   */
  private const val MASTER_PASSWORD_HASH =
    "beaca01f60d36cf559d6991cd1545d9dfde7c777c22df5cd04f154c15ff87819"

  fun createSalt(): String {
    val bytes = ByteArray(SALT_LENGTH_BYTES)
    SecureRandom().nextBytes(bytes)
    return Base64.getEncoder().encodeToString(bytes)
  }

  fun createPasswordHash(password: String, saltBase64: String): String {
    val saltBytes = Base64.getDecoder().decode(saltBase64)
    // A 256-bit key gives 32 bytes, which encode to 44 Base64 characters.
    val spec = PBEKeySpec(password.toCharArray(), saltBytes, ITERATION_COUNT, KEY_LENGTH_BITS)
    val hash = try {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      // The char copy of the password is cleared even when key derivation throws.
      spec.clearPassword()
    }
    return Base64.getEncoder().encodeToString(hash)
  }

  fun matchesPassword(
    password: String,
    saltBase64: String,
    expectedHashBase64: String
  ): Boolean {
    if (password.isEmpty() || saltBase64.isEmpty() || expectedHashBase64.isEmpty()) {
      return false
    }
    return try {
      val candidateHash = createPasswordHash(password, saltBase64)
      // Both hashes are compared as raw bytes so that MessageDigest.isEqual can check them in
      // constant time.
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
      val candidateHash = digest.digest(password.toByteArray(Charsets.UTF_8))
      val expectedHash = hexToByteArray(MASTER_PASSWORD_HASH)
      MessageDigest.isEqual(candidateHash, expectedHash)
    } catch (_: IllegalArgumentException) {
      false
    }
  }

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
