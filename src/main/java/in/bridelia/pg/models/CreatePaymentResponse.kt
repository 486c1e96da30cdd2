package `in`.bridelia.pg.models

import com.google.gson.annotations.SerializedName

/**
 * Response model for payment creation.
 *
 * All fields default to empty/zero values.
 */
data class CreatePaymentResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("paymentId")
    val paymentId: String = "",

    @SerializedName("checkoutUrl")
    val checkoutUrl: String = "",

    @SerializedName("status")
    val status: String = "",

    @SerializedName("amount")
    val amount: Int = 0,

    @SerializedName("currency")
    val currency: String = "",

    @SerializedName("merchantTxnId")
    val merchantTxnId: String = "",

    @SerializedName("expiresAt")
    val expiresAt: String = "",

    @SerializedName("message")
    val message: String = "",

    @SerializedName("traceId")
    val traceId: String = "",

    @SerializedName("clientSecret")
    val clientSecret: String = "",

    @SerializedName("errorCode")
    val errorCode: String? = null,

    @SerializedName("errorMessage")
    val errorMessage: String? = null
)
