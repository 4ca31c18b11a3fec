package io.torrara.kiosk.media.storage

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signed, expiring file URLs. The signature covers `uri\nexpiresAt`, so
 * changing the uri or the expiry fails verification.
 */
object MediaTicket {

  /** One day. */
  const val LIFETIME_MS: Long = 24 * 60 * 60 * 1000L

  /** A fresh random signing key, hex-encoded. */
  fun newKey(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
  }

  /** HMAC-SHA256 over "uri\nexpiresAt", hex-encoded. */
  fun sign(key: String, uri: String, expiresAt: Long): String {
    val mac = Mac.getInstance("HmacSHA256")
    // The hex text itself, encoded as UTF-8, is the HMAC key. It is not decoded back to bytes.
    mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    return mac.doFinal("$uri\n$expiresAt".toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }

  /** `&exp=…&sig=…` query fragment. */
  fun query(key: String, uri: String, now: Long): String {
    // For example, now 1000 gives exp 86401000.
    val expiresAt = now + LIFETIME_MS
    return "&exp=$expiresAt&sig=${sign(key, uri, expiresAt)}"
  }

  /**
   * Does [presented] sign exactly this uri, unexpired? The signature is
   * compared in constant time.
   */
  fun verify(
    key: String,
    uri: String,
    expiresAt: Long,
    presented: String,
    now: Long,
  ): Boolean {
    if (key.isBlank() || presented.isBlank()) return false
    // A ticket is still valid at exactly its expiry time.
    if (expiresAt < now) return false
    val expected = sign(key, uri, expiresAt).toByteArray(Charsets.UTF_8)
    val got = presented.toByteArray(Charsets.UTF_8)
    // Signatures of different lengths are unequal. Otherwise the comparison time does not depend
    // on where they differ.
    return MessageDigest.isEqual(expected, got)
  }
}
