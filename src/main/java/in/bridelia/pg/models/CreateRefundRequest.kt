/*
 * Immutable value holding a refund's transaction id, amount and optional reason.
 */
package `in`.bridelia.pg.models

data class CreateRefundRequest(
    val txnId: String,
    val amount: Int,
    val reason: String? = null
)
