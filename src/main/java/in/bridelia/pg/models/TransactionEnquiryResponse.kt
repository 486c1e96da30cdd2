/*
 * Success flag, status, message and trace id wrapping a non-null TransactionData.
 */
package `in`.bridelia.pg.models

data class TransactionEnquiryResponse(
    val success: Boolean,
    val status: String,
    val message: String,
    val traceId: String,
    val data: TransactionData
)
