/*
 * Immutable value holding the inputs for creating a payment.
 */
package `in`.bridelia.pg.models

/**
 * Only the first five fields are required; currency defaults to INR and the other optional fields
 * to null.
 */
data class CreatePaymentRequest(
    val merchantTxnId: String,
    val amount: Int,
    val customerName: String,
    val customerEmail: String,
    val customerMobile: String,
    val currency: String = "INR",
    val returnUrl: String? = null,
    val paymentMode: String? = null,
    val metadata: Map<String, String>? = null,
    val udfFields: Map<String, String>? = null
)
