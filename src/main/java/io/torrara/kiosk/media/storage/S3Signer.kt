/*
 * Produces AWS Signature Version 4 headers for S3-compatible requests. sign first lowercases and
 * sorts the request headers and adds host, date and payload hash. It then builds a canonical
 * request with canonicalQuery and hashes it into the string to sign. Finally it derives a per-day,
 * per-region key from the secret through chained HMACs. The object holds no mutable state; each
 * call makes its own digest, MAC and formatter.
 */
package io.torrara.kiosk.media.storage

import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Builds AWS SigV4 headers for S3-compatible requests.
 */
internal object S3Signer {

  private const val ALGORITHM = "AWS4-HMAC-SHA256"

  /** Payload hash marker for requests whose body is not hashed. */
  const val UNSIGNED = "UNSIGNED-PAYLOAD"

  /**
   * payloadHash defaults to the hash of an empty body; pass UNSIGNED when the body is not hashed.
   */
  data class Request(
    val method: String,
    val host: String,
    val path: String,
    val query: List<Pair<String, String>> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val payloadHash: String = sha256Hex(""),
  )

  fun sha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

  fun sha256Hex(value: String): String = sha256Hex(value.toByteArray(Charsets.UTF_8))

  private fun hmac(key: ByteArray, data: String): ByteArray =
    Mac.getInstance("HmacSHA256")
      .apply { init(SecretKeySpec(key, "HmacSHA256")) }
      .doFinal(data.toByteArray(Charsets.UTF_8))

  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

  private fun stamp(pattern: String, at: Long): String =
    SimpleDateFormat(pattern, Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(at))

  /** URL-encodes a value, with spaces written as %20. */
  fun encode(value: String): String =
    URLEncoder.encode(value, "UTF-8")
      .replace("+", "%20")
      .replace("*", "%2A")
      .replace("%7E", "~")

  /**
   * Each segment is encoded separately so slashes stay literal, e.g. "a b/c" becomes "a%20b/c".
   */
  fun encodeKey(key: String): String =
    key.split('/').joinToString("/") { encode(it) }

  /**
   * Pairs sort by encoded name, then by encoded value, so the caller's order does not affect the
   * signature.
   */
  fun canonicalQuery(query: List<Pair<String, String>>): String =
    query
      .map { (name, value) -> encode(name) to encode(value) }
      .sortedWith(compareBy({ it.first }, { it.second }))
      .joinToString("&") { (name, value) -> "$name=$value" }

  fun sign(
    request: Request,
    accessKey: String,
    secretKey: String,
    region: String,
    at: Long = System.currentTimeMillis(),
  ): Map<String, String> {
    val amzDate = stamp("yyyyMMdd'T'HHmmss'Z'", at)
    val day = stamp("yyyyMMdd", at)

    // A sorted map keeps names in order, which SignedHeaders and the canonical header block both
    // require.
    val signed = sortedMapOf<String, String>()
    // Names are lowercased, so two names differing only in case keep the later value.
    for ((name, value) in request.headers) signed[name.lowercase(Locale.ROOT)] = value.trim()
    // These three are set after the caller's headers and replace any given under the same name.
    signed["host"] = request.host
    signed["x-amz-date"] = amzDate
    signed["x-amz-content-sha256"] = request.payloadHash

    val signedHeaders = signed.keys.joinToString(";")
    // Runs of whitespace inside a value become one space, e.g. "a   b" gives "a b".
    val canonicalHeaders = signed.entries.joinToString("") { (name, value) ->
      "$name:${value.replace(Regex("\\s+"), " ")}\n"
    }
    // The path is used as given, not encoded here, for example by encodeKey; an empty path becomes
    // "/".
    val canonicalRequest = listOf(
      request.method,
      request.path.ifEmpty { "/" },
      canonicalQuery(request.query),
      canonicalHeaders,
      signedHeaders,
      request.payloadHash,
    ).joinToString("\n")

    val scope = "$day/$region/s3/aws4_request"
    val stringToSign = listOf(
      ALGORITHM,
      amzDate,
      scope,
      sha256Hex(canonicalRequest),
    ).joinToString("\n")

    // Each HMAC keys the next, narrowing the signing key to the day, region and service.
    val kDate = hmac(("AWS4" + secretKey).toByteArray(Charsets.UTF_8), day)
    val kRegion = hmac(kDate, region)
    val kService = hmac(kRegion, "s3")
    val kSigning = hmac(kService, "aws4_request")
    val signature = hex(hmac(kSigning, stringToSign))

    // The result holds the signed headers under lowercase names plus Authorization; all of them
    // must be sent for the signature to match.
    return signed + mapOf(
      "Authorization" to
        "$ALGORITHM Credential=$accessKey/$scope, SignedHeaders=$signedHeaders, Signature=$signature"
    )
  }
}
