/*
 * An app's use of the SDK, from payment to refund, against the gateway stand-in on a local port.
 * Robolectric is the Android host that checkout needs. Inputs come from example/example.properties.
 * Run it with: mvn -B -q test -Dtest=CheckoutExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import gateway.GatewayStandIn
import `in`.bridelia.pg.BrideLiaClient
import `in`.bridelia.pg.BrideLiaClientJava
import `in`.bridelia.pg.BrideLiaConfig
import `in`.bridelia.pg.CheckoutMode
import `in`.bridelia.pg.exceptions.ValidationException
import `in`.bridelia.pg.internal.WebViewCheckoutActivity
import `in`.bridelia.pg.models.CreatePaymentRequest
import `in`.bridelia.pg.models.CreateRefundRequest
import `in`.bridelia.pg.models.RefundListParams
import `in`.bridelia.pg.resources.Payments
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class CheckoutExample {

    @Test
    fun run() {
        val settings = Properties().apply { File("example/example.properties").reader().use { load(it) } }
        fun setting(name: String): String = settings.getProperty(name)
        val returnUrl = "https://shop.example/payment/return"

        GatewayStandIn(setting("apiKey"), setting("merchantId"), setting("clientCode"), setting("secretKey")).start().use { gateway ->
            println("Gateway stand-in listening at ${gateway.baseUrl}")
            val config = BrideLiaConfig(
                setting("apiKey"), setting("merchantId"), setting("clientCode"), setting("secretKey"),
                baseUrl = gateway.baseUrl
            )
            val client = BrideLiaClient(config)
            val request = CreatePaymentRequest(
                merchantTxnId = "ORDER-${System.currentTimeMillis()}",
                amount = setting("amount").toInt(),
                customerName = setting("customerName"),
                customerEmail = setting("customerEmail"),
                customerMobile = setting("customerMobile"),
                returnUrl = returnUrl
            )

            try {
                runBlocking { client.payments.createSession(request.copy(customerEmail = "")) }
            } catch (e: ValidationException) {
                println("Rejected input: ${e.field}: ${e.message} (${e.code})")
            }

            val session = runBlocking { client.payments.createSession(request) }
            println("Session ${session.paymentId} ${session.status}, ${session.amount} ${session.currency}")
            val checkoutUrl = client.payments.getCheckoutUrl(session)
            println("Checkout URL: $checkoutUrl")

            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            client.payments.launchCheckout(host, checkoutUrl, CheckoutMode.IN_APP_WEBVIEW, returnUrl)
            val started = shadowOf(host).nextStartedActivityForResult
            val checkout = Robolectric.buildActivity(WebViewCheckoutActivity::class.java, started.intent).setup().get()
            println("Started ${started.intent.component?.shortClassName} for result ${started.requestCode}")

            // The WebView's part: load the checkout page, which redirects to the return URL.
            val browser = OkHttpClient.Builder().followRedirects(false).build()
            val redirect = browser.newCall(Request.Builder().url(checkoutUrl).build()).execute().use { it.header("Location")!! }
            val webView = checkout.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            @Suppress("DEPRECATION")
            webView.webViewClient.shouldOverrideUrlLoading(webView, redirect)
            val callbackUrl = shadowOf(checkout).resultIntent.getStringExtra(Payments.EXTRA_CALLBACK_URL)!!
            val ok = shadowOf(checkout).resultCode == Activity.RESULT_OK
            println("Checkout finished with ${if (ok) "RESULT_OK" else "RESULT_CANCELED"}, callback URL: $callbackUrl")
            println("Return URL verified: ${client.payments.verifyReturnUrl(callbackUrl)}")

            BrideLiaClientJava(config).use { javaClient ->
                val enquiry = javaClient.enquiry(session.merchantTxnId).get()
                println("Enquiry (Java client): ${enquiry.status}, ${enquiry.data.amountPaise} paise, gateway txn ${enquiry.data.txnId}")

                val refund = javaClient.createRefund(
                    CreateRefundRequest(enquiry.data.txnId, setting("refundAmount").toInt(), setting("refundReason"))
                ).get()
                println("Refund ${refund.refundId} created: ${refund.amount} paise, ${refund.status}")
                val status = runBlocking { client.refunds.getStatus(refund.refundId) }
                println("Refund status: ${status.status}, ${status.amount} paise, reason ${status.reason}")
                val listed = runBlocking { client.refunds.list(RefundListParams(txnId = enquiry.data.txnId, page = 0, size = 10)) }
                println("Refunds of ${enquiry.data.txnId}: ${listed.data.map { "${it.refundId} ${it.amount}" }}, ${listed.pagination}")
            }
        }
    }
}
