/*
 * Creates signed payment sessions with the gateway and opens their checkout pages on Android.
 * createSession validates the request and signs client code, transaction id, amount, currency and
 * a seconds timestamp with the configured secret. It posts the payload through the requester,
 * parses the JSON reply and adds the URL-encoded client secret to the checkout URL. launchCheckout
 * opens a URL in one of three modes, and redirectToCheckout runs the two in sequence.
 * verifyReturnUrl checks a callback URL against the same secret.
 */
package `in`.bridelia.pg.resources

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.MainThread
import androidx.browser.customtabs.CustomTabsIntent
import com.google.gson.Gson
import `in`.bridelia.pg.ApiRequester
import `in`.bridelia.pg.CheckoutMode
import `in`.bridelia.pg.Crypto
import `in`.bridelia.pg.BrideLiaConfig
import `in`.bridelia.pg.exceptions.ValidationException
import `in`.bridelia.pg.internal.WebViewCheckoutActivity
import `in`.bridelia.pg.models.CreatePaymentRequest
import `in`.bridelia.pg.models.CreatePaymentResponse
import `in`.bridelia.pg.models.RequestOptions
import java.net.URLEncoder

/**
 * Payments resource for BrideLia payment operations.
 */
class Payments internal constructor(
    private val config: BrideLiaConfig,
    private val requester: ApiRequester
) {
    /**
     * One Gson instance is reused to parse every createSession response.
     */
    private val gson = Gson()

    companion object {
        // In WebView mode this code is passed to startActivityForResult, so the host's
        // onActivityResult must match it to pick up the checkout result.
        const val WEBVIEW_REQUEST_CODE = 23216
        const val EXTRA_CALLBACK_URL = "bridelia_callback_url"
    }

    /**
     * Creates a new payment session.
     *
     * @param params Payment parameters
     * @param options Per-request overrides
     * @return Payment session with checkout URL
     */
    suspend fun createSession(
        params: CreatePaymentRequest,
        options: RequestOptions? = null
    ): CreatePaymentResponse {
        // Validate required fields
        if (params.merchantTxnId.isBlank()) {
            throw ValidationException("merchantTxnId", "merchantTxnId is required")
        }
        // Zero is rejected as well as negatives, so the smallest accepted amount is 1.
        if (params.amount <= 0) {
            throw ValidationException("amount", "amount must be a positive integer (in paise)")
        }
        if (params.customerName.isBlank()) {
            throw ValidationException("customerName", "customerName is required")
        }
        if (params.customerEmail.isBlank()) {
            throw ValidationException("customerEmail", "customerEmail is required")
        }
        if (params.customerMobile.isBlank()) {
            throw ValidationException("customerMobile", "customerMobile is required")
        }

        // A blank currency becomes INR, and that same value goes into both the checksum and the
        // payload so the two agree.
        val currency = params.currency.ifBlank { "INR" }
        // Unix seconds rather than milliseconds, for example 1700000000123 ms becomes 1700000000.
        // The same value is signed as a string and sent as a number.
        val timestamp = System.currentTimeMillis() / 1000

        // Generate checksum
        val checksum = Crypto.generateChecksum(
            clientCode = config.clientCode,
            merchantTxnId = params.merchantTxnId,
            amount = params.amount,
            currency = currency,
            timestamp = timestamp.toString(),
            secretKey = config.secretKey
        )

        // Build request body
        val payload = mutableMapOf<String, Any?>(
            "merchantId" to config.clientCode,
            "merchantTxnId" to params.merchantTxnId,
            "amount" to params.amount,
            "currency" to currency,
            "returnUrl" to (params.returnUrl ?: "https://sdk.gateway.example/callback"),
            "customerName" to params.customerName,
            "customerEmail" to params.customerEmail,
            "customerPhone" to params.customerMobile,
            "timestamp" to timestamp,
            "checksum" to checksum
        )

        // Optional fields are added only when non-null, so absent values are left out of the body
        // instead of being sent as null.
        params.paymentMode?.let { payload["paymentMode"] = it }
        params.metadata?.let { payload["metadata"] = it }

        // Merge UDF fields
        params.udfFields?.forEach { (key, value) ->
            payload[key] = value
        }

        // UDF entries are merged after the fixed keys, so a UDF key equal to a fixed one such as
        // amount replaces its value. The checksum only covers the values computed above.
        val response = requester.request(
            "POST",
            "/api/v2/payments",
            payload,
            null,
            options
        )

        // The requester returns the parsed response body, and Gson maps it onto
        // CreatePaymentResponse.
        val result = gson.fromJson(response, CreatePaymentResponse::class.java)

        // Append the client secret to the checkout URL
        if (result.checkoutUrl.isNotEmpty() && result.clientSecret.isNotEmpty()) {
            val encodedSecret = URLEncoder.encode(result.clientSecret, "UTF-8")
            val fullCheckoutUrl = "${result.checkoutUrl}?clientSecret=$encodedSecret"
            // copy returns a new response that differs from the parsed one only in checkoutUrl.
            return result.copy(checkoutUrl = fullCheckoutUrl)
        }

        return result
    }

    /**
     * Returns the checkout URL from a CreatePaymentResponse.
     *
     * @param response The response from createSession
     * @return The checkout URL
     */
    fun getCheckoutUrl(response: CreatePaymentResponse): String {
        // Returns the URL unchanged, including the clientSecret query when createSession appended
        // one.
        return response.checkoutUrl
    }

    /**
     * Launches the checkout page using the given checkout mode.
     *
     * @param activity The host Activity
     * @param checkoutUrl The checkout URL returned by createSession
     * @param mode The checkout mode (default: CUSTOM_TABS)
     * @param returnUrl URL to intercept in WebView mode (default: the SDK callback URL)
     */
    @MainThread
    fun launchCheckout(
        activity: Activity,
        checkoutUrl: String,
        mode: CheckoutMode = CheckoutMode.CUSTOM_TABS,
        returnUrl: String = "https://sdk.gateway.example/callback"
    ) {
        // Uri.parse does not validate the string, so a malformed URL only fails when the target
        // activity tries to open it.
        val uri = Uri.parse(checkoutUrl)
        when (mode) {
            // Opens a Custom Tab with default builder settings, and no result is delivered back to
            // the activity.
            CheckoutMode.CUSTOM_TABS -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .build()
                customTabsIntent.launchUrl(activity, uri)
            }
            // The system resolves ACTION_VIEW to a browser, and startActivity throws
            // ActivityNotFoundException if no app can handle it.
            CheckoutMode.EXTERNAL_BROWSER -> {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            }
            // Only this mode reports back. The checkout and return URLs travel as extras, and
            // completion arrives in onActivityResult under WEBVIEW_REQUEST_CODE.
            CheckoutMode.IN_APP_WEBVIEW -> {
                val intent = Intent(activity, WebViewCheckoutActivity::class.java).apply {
                    putExtra("bridelia_checkout_url", checkoutUrl)
                    putExtra("bridelia_return_url", returnUrl)
                }
                @Suppress("DEPRECATION")
                activity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE)
            }
        }
    }

    /**
     * Creates a session and launches checkout in one step.
     *
     * @param params Payment parameters
     * @param activity The host Activity
     * @param mode The checkout mode (default: CUSTOM_TABS)
     * @param returnUrl URL to intercept in WebView mode (default: the SDK callback URL)
     * @param options Per-request overrides
     * @return Payment session with checkout URL
     */
    @MainThread
    suspend fun redirectToCheckout(
        params: CreatePaymentRequest,
        activity: Activity,
        mode: CheckoutMode = CheckoutMode.CUSTOM_TABS,
        returnUrl: String = "https://sdk.gateway.example/callback",
        options: RequestOptions? = null
    ): CreatePaymentResponse {
        // If validation or the request fails, createSession throws before anything is launched.
        // The launch that follows needs the main thread, so the calling coroutine must resume
        // there.
        val response = createSession(params, options)
        val uri = Uri.parse(response.checkoutUrl)

        // Uses the same branching as launchCheckout, applied to the URL that createSession
        // returned, which may carry the clientSecret query.
        when (mode) {
            CheckoutMode.CUSTOM_TABS -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .build()
                customTabsIntent.launchUrl(activity, uri)
            }
            CheckoutMode.EXTERNAL_BROWSER -> {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            }
            CheckoutMode.IN_APP_WEBVIEW -> {
                val intent = Intent(activity, WebViewCheckoutActivity::class.java).apply {
                    putExtra("bridelia_checkout_url", response.checkoutUrl)
                    putExtra("bridelia_return_url", returnUrl)
                }
                @Suppress("DEPRECATION")
                activity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE)
            }
        }

        // Returns the session right after starting checkout, since none of the modes waits for the
        // payment to finish.
        return response
    }

    /**
     * Verifies a callback/return URL from BrideLia.
     *
     * @param callbackUrl The full callback URL with query parameters
     * @return true if checksum is valid
     */
    fun verifyReturnUrl(callbackUrl: String): Boolean {
        // Delegates to Crypto with the same secret that createSession uses to sign requests.
        return Crypto.verifyReturnUrl(callbackUrl, config.secretKey)
    }
}
