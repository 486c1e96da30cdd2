/*
 * Computes and checks HMAC-SHA256 signatures as lowercase hex, keyed by a UTF-8 secret string.
 * Checksums sign five pipe-joined transaction fields. Return URLs are checked by re-signing their
 * other query parameters and comparing the result with the received value.
 */
package `in`.bridelia.pg

import android.net.Uri
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto utilities for checksum generation and verification.
 */
object Crypto {

    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * Generates an HMAC-SHA256 checksum.
     */
    fun generateChecksum(
        clientCode: String,
        merchantTxnId: String,
        amount: Int,
        currency: String,
        timestamp: String,
        secretKey: String
    ): String {
        // The verifier must use the same field order and separator, for example C1|T9|100|INR|ts;
        // reordering fields changes the digest.
        val payload = "$clientCode|$merchantTxnId|$amount|$currency|$timestamp"
        return hmacSha256Hex(payload, secretKey)
    }

    /**
     * Verifies a return URL signature or checksum.
     */
    fun verifyReturnUrl(callbackUrl: String, secretKey: String): Boolean {
        val uri = Uri.parse(callbackUrl)
        
        // Find signature or checksum param
        val sigKey = uri.queryParameterNames.find { it == "signature" || it == "checksum" }
            ?: return false
        // If both names are present, the first one found is the signature, and the other is signed
        // as an ordinary parameter.
        val receivedSig = uri.getQueryParameter(sigKey) ?: return false

        // Build payload from all other params sorted alphabetically
        val params = uri.queryParameterNames
            .filter { it != sigKey }
            .sorted()
            .joinToString("|") { "$it=${uri.getQueryParameter(it) ?: ""}" }

        // Parameters are signed as name=value, sorted by name and pipe-joined, for example
        // a=1|b=2; a missing value signs as name= with nothing after it.
        return safeCompare(hmacSha256Hex(params, secretKey), receivedSig)
    }

    private fun hmacSha256Hex(payload: String, key: String): String {
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), HMAC_SHA256))
        val signatureBytes = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, so the result is always 64 characters.
        return signatureBytes.joinToString("") { "%02x".format(it) }
    }

    // Timing-safe string comparison
    private fun safeCompare(a: String, b: String): Boolean {
        // The comparison is case-sensitive, so an uppercase hex signature fails.
        return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }
}
