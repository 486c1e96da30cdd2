/*
 * Exposes the suspend operations of a BrideLiaClient to Java callers as CompletableFutures, with
 * plain synchronous pass-throughs for the checkout URL helpers. Each asynchronous method starts a
 * coroutine on one shared scope that runs on the IO dispatcher and returns that coroutine's
 * future, so the calling thread is not blocked. The wrapped client and the scope live as long as
 * this object, and close cancels the scope.
 */
package `in`.bridelia.pg

import android.app.Activity
import android.os.Build

import androidx.annotation.RequiresApi

import `in`.bridelia.pg.models.CreatePaymentRequest
import `in`.bridelia.pg.models.CreatePaymentResponse
import `in`.bridelia.pg.models.CreateRefundRequest
import `in`.bridelia.pg.models.RefundListParams
import `in`.bridelia.pg.models.RefundListResponse
import `in`.bridelia.pg.models.RefundResponse
import `in`.bridelia.pg.models.RequestOptions
import `in`.bridelia.pg.models.TransactionEnquiryResponse

import java.io.Closeable
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.future

import okhttp3.OkHttpClient

/**
 * Java-friendly wrapper for BrideLiaClient.
 * Provides CompletableFuture-based APIs for Java developers.
 */
@RequiresApi(Build.VERSION_CODES.N)
class BrideLiaClientJava @JvmOverloads constructor(
    config: BrideLiaConfig,
    okHttpClient: OkHttpClient? = null
) : Closeable {
    
    /**
     * Built from the config and optional OkHttpClient given to the constructor, and every method
     * hands its work to this client's payments, transactions or refunds members.
     */
    private val client: BrideLiaClient = BrideLiaClient(config, okHttpClient)
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests
     * still running, and Dispatchers.IO runs each call off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Create a payment session
     */
    @JvmOverloads
    fun createSession(
        params: CreatePaymentRequest,
        options: RequestOptions? = null
    ): CompletableFuture<CreatePaymentResponse> {
        // future starts the coroutine at once and completes the returned future with the result,
        // or completes it exceptionally if the call throws.
        return scope.future {
            client.payments.createSession(params, options)
        }
    }
    
    /**
     * Get checkout URL from session response
     */
    fun getCheckoutUrl(response: CreatePaymentResponse): String {
        // Runs synchronously on the caller's thread, unlike the methods that return futures.
        return client.payments.getCheckoutUrl(response)
    }
    
    /**
     * Redirect to checkout (convenience method)
     */
    @JvmOverloads
    fun redirectToCheckout(
        params: CreatePaymentRequest,
        activity: Activity,
        mode: CheckoutMode = CheckoutMode.CUSTOM_TABS,
        returnUrl: String = "https://sdk.bridelia.in/callback",
        options: RequestOptions? = null
    ): CompletableFuture<CreatePaymentResponse> {
        return scope.future {
            // The activity reaches the client from inside the IO-dispatched coroutine, not on the
            // thread that called this method.
            client.payments.redirectToCheckout(params, activity, mode, returnUrl, options)
        }
    }
    
    /**
     * Launch checkout URL in specified mode
     */
    @JvmOverloads
    fun launchCheckout(
        activity: Activity,
        checkoutUrl: String,
        mode: CheckoutMode = CheckoutMode.CUSTOM_TABS,
        returnUrl: String = "https://sdk.bridelia.in/callback"
    ) {
        // Runs synchronously and creates no session, so checkoutUrl has to come from an earlier
        // session, for example through getCheckoutUrl.
        client.payments.launchCheckout(activity, checkoutUrl, mode, returnUrl)
    }
    
    /**
     * Verify the return URL after checkout completes
     */
    fun verifyReturnUrl(callbackUrl: String): Boolean {
        // Runs synchronously on the caller's thread, with no coroutine around the check.
        return client.payments.verifyReturnUrl(callbackUrl)
    }
    
    /**
     * Enquire transaction status
     */
    @JvmOverloads
    fun enquiry(
        merchantTxnId: String,
        spTxnId: String? = null,
        options: RequestOptions? = null
    ): CompletableFuture<TransactionEnquiryResponse> {
        return scope.future {
            // JvmOverloads lets Java callers pass one, two or three arguments, and the missing
            // spTxnId and options are null.
            client.transactions.enquiry(merchantTxnId, spTxnId, options)
        }
    }
    
    /**
     * Create refund
     */
    @JvmOverloads
    fun createRefund(
        params: CreateRefundRequest,
        options: RequestOptions? = null
    ): CompletableFuture<RefundResponse> {
        return scope.future {
            client.refunds.create(params, options)
        }
    }
    
    /**
     * Get refund status
     */
    @JvmOverloads
    fun getRefundStatus(
        refundId: String,
        options: RequestOptions? = null
    ): CompletableFuture<RefundResponse> {
        return scope.future {
            client.refunds.getStatus(refundId, options)
        }
    }
    
    /**
     * List refunds
     */
    @JvmOverloads
    fun listRefunds(
        filters: RefundListParams? = null,
        options: RequestOptions? = null
    ): CompletableFuture<RefundListResponse> {
        return scope.future {
            client.refunds.list(filters, options)
        }
    }
    
    /**
     * Clean up resources (call this when done with the client)
     */
    override fun close() {
        // Cancels the scope and every coroutine in it, so futures still running complete with a
        // CancellationException. A cancelled scope stays cancelled, so later asynchronous calls on
        // this instance also complete as cancelled.
        scope.cancel()
    }
}
