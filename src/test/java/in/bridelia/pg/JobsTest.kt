package `in`.bridelia.pg

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import gateway.GatewayStandIn
import `in`.bridelia.pg.exceptions.ApiException
import `in`.bridelia.pg.exceptions.ValidationException
import `in`.bridelia.pg.internal.WebViewCheckoutActivity
import `in`.bridelia.pg.models.CreatePaymentRequest
import `in`.bridelia.pg.models.CreatePaymentResponse
import `in`.bridelia.pg.models.CreateRefundRequest
import `in`.bridelia.pg.models.RefundListParams
import `in`.bridelia.pg.resources.Payments
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.ExecutionException

/** Each job of the SDK, called as an app calls it, against the gateway stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val returnUrl = "https://shop.example/callback"
    private val gateway = GatewayStandIn("key_test", "M100", "CLIENT1", "s3cret").start()
    private val config = BrideLiaConfig("key_test", "M100", "CLIENT1", "s3cret", baseUrl = gateway.baseUrl)
    private val client = BrideLiaClient(config)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = gateway.close()

    private fun request(amount: Int = 50000, currency: String = "INR") = CreatePaymentRequest(
        UUID.randomUUID().toString(), amount, "Asha Rao", "asha@example.com", "9800000000",
        currency = currency, returnUrl = returnUrl
    )

    /** Follows the checkout page as a browser would, up to the signed return URL. */
    private fun pay(session: CreatePaymentResponse): String {
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        browser.newCall(Request.Builder().url(session.checkoutUrl).build()).execute().use {
            assertEquals(302, it.code)
            return it.header("Location")!!
        }
    }

    private fun paidSession(): Pair<CreatePaymentResponse, String> = runBlocking {
        val session = client.payments.createSession(request())
        session to pay(session)
    }

    @Test
    fun createSessionSignsRequestAndAddsClientSecret() = runBlocking {
        val session = client.payments.createSession(request(currency = ""))
        assertTrue(session.success)
        assertEquals("INR", session.currency)
        assertTrue(session.checkoutUrl.endsWith("?clientSecret=${session.clientSecret}"))
    }

    @Test
    fun getCheckoutUrlLeadsToTheCheckoutPage() = runBlocking {
        val session = client.payments.createSession(request())
        val url = client.payments.getCheckoutUrl(session)
        assertEquals(session.checkoutUrl, url)
        assertTrue(pay(session).startsWith(returnUrl))
    }

    @Test
    fun launchCheckoutStartsEachMode() {
        val url = "${gateway.baseUrl}/checkout/PAY1?clientSecret=cs"
        for (mode in listOf(CheckoutMode.CUSTOM_TABS, CheckoutMode.EXTERNAL_BROWSER)) {
            client.payments.launchCheckout(activity, url, mode, returnUrl)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }
        client.payments.launchCheckout(activity, url, CheckoutMode.IN_APP_WEBVIEW, returnUrl)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Payments.WEBVIEW_REQUEST_CODE, started.requestCode)

        val checkout = Robolectric.buildActivity(WebViewCheckoutActivity::class.java, started.intent).setup().get()
        val webView = checkout.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        @Suppress("DEPRECATION")
        webView.webViewClient.shouldOverrideUrlLoading(webView, "$returnUrl?status=SUCCESS")
        assertTrue(checkout.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).resultCode)
        assertEquals("$returnUrl?status=SUCCESS", shadowOf(checkout).resultIntent.getStringExtra(Payments.EXTRA_CALLBACK_URL))

        val cancelled = Robolectric.buildActivity(WebViewCheckoutActivity::class.java, started.intent).setup().get()
        @Suppress("DEPRECATION")
        cancelled.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun redirectToCheckoutCreatesSessionAndLaunchesIt() = runBlocking {
        val session = client.payments.redirectToCheckout(request(), activity, CheckoutMode.EXTERNAL_BROWSER, returnUrl)
        assertTrue(session.success)
        assertEquals(session.checkoutUrl, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun verifyReturnUrlAcceptsGatewaySignatureOnly() {
        val (_, callbackUrl) = paidSession()
        assertTrue(client.payments.verifyReturnUrl(callbackUrl))
        assertFalse(client.payments.verifyReturnUrl(callbackUrl.replace("amount=50000", "amount=100")))
    }

    @Test
    fun enquiryReportsPaidTransaction() = runBlocking {
        val (session, _) = paidSession()
        val enquiry = client.transactions.enquiry(session.merchantTxnId)
        assertTrue(enquiry.success)
        assertEquals("SUCCESS", enquiry.status)
        assertEquals(50000, enquiry.data.amountPaise)
        assertEquals("9800000000", enquiry.data.customerMobile)
    }

    @Test
    fun refundIsCreatedReadAndListed() = runBlocking {
        val (session, _) = paidSession()
        val refund = client.refunds.create(CreateRefundRequest(session.merchantTxnId, 20000, "damaged"))
        assertEquals(20000, refund.amount)
        assertEquals(refund, client.refunds.getStatus(refund.refundId).copy(traceId = refund.traceId, message = refund.message))

        val listed = client.refunds.list(RefundListParams(txnId = refund.txnId, page = 0, size = 10))
        assertEquals(listOf(refund.refundId), listed.data.map { it.refundId })
        assertEquals(1, listed.pagination?.totalElements)
    }

    @Test
    fun javaClientCompletesFutures() {
        BrideLiaClientJava(config).use { java ->
            assertTrue(java.createSession(request()).get().success)
        }
        BrideLiaClientJava(config.copy(apiKey = "wrong")).use { java ->
            val failure = assertThrows(ExecutionException::class.java) { java.listRefunds().get() }
            assertEquals(401, (failure.cause as ApiException).statusCode)
        }
    }

    @Test
    fun invalidInputIsRejectedBeforeAnyRequest() {
        val offline = BrideLiaClient(config.copy(baseUrl = "http://127.0.0.1:9"))
        val fields = listOf(
            suspend { offline.payments.createSession(request().copy(customerEmail = " ")) },
            suspend { offline.payments.createSession(request(amount = 0)) },
            suspend { offline.refunds.list(RefundListParams(page = -1)) },
            suspend { offline.refunds.list(RefundListParams(size = 101)) }
        ).map { call -> assertThrows(ValidationException::class.java) { runBlocking { call() } }.field }
        assertEquals(listOf("customerEmail", "amount", "page", "size"), fields)
    }

    @Test
    fun gatewayRejectsOverRefundAndUnknownRefund() = runBlocking {
        val (session, _) = paidSession()
        val over = assertThrows(ApiException::class.java) {
            runBlocking { client.refunds.create(CreateRefundRequest(session.merchantTxnId, 50001)) }
        }
        assertEquals("REFUND_EXCEEDS_AMOUNT", over.code)
        val unknown = assertThrows(ApiException::class.java) { runBlocking { client.refunds.getStatus("RFD-none") } }
        assertEquals(404, unknown.statusCode)
    }
}
