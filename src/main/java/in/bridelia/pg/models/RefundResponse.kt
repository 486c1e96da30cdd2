/*
 * One refund as the gateway reports it; every field has a default, so missing keys stay empty.
 */
package `in`.bridelia.pg.models

import com.google.gson.annotations.SerializedName

data class RefundResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("refundId")
    val refundId: String = "",

    @SerializedName("txnId")
    val txnId: String = "",

    @SerializedName("amount")
    val amount: Int = 0,

    @SerializedName("status")
    val status: String = "",

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("createdAt")
    val createdAt: String = "",

    @SerializedName("message")
    val message: String = "",

    @SerializedName("traceId")
    val traceId: String = ""
)
