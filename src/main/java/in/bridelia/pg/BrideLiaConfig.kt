/*
 * The keys that authenticate the merchant, the secret that signs checksums, and the gateway's
 * base URL, which the environment picks unless baseUrl overrides it.
 */
package `in`.bridelia.pg

data class BrideLiaConfig @JvmOverloads constructor(
    val apiKey: String,
    val merchantId: String,
    val clientCode: String,
    val secretKey: String,
    val environment: Environment = Environment.SANDBOX,
    val baseUrl: String? = null
) {
    enum class Environment(val baseUrl: String) {
        SANDBOX("https://sandbox.api.bridelia.in"),
        PRODUCTION("https://api.bridelia.in")
    }

    /** The base URL without a trailing slash, so paths can be appended as "/api/...". */
    fun resolvedBaseUrl(): String = (baseUrl ?: environment.baseUrl).trimEnd('/')
}
