/*
 * Holds one transaction record that Gson builds from JSON, matching each JSON key to the property
 * with the same name through SerializedName. Every field has a default, so Kotlin also generates a
 * no-argument constructor, and any key missing from the JSON leaves its default in place.
 * Timestamps stay plain strings with no date parsing.
 */
package `in`.bridelia.pg.models

import com.google.gson.annotations.SerializedName

/**
 * An absent text key becomes an empty string and an absent amountPaise becomes 0, so a missing
 * value looks the same as a real empty or zero value. metadata and udfData become null rather than
 * empty maps when their keys are absent, so callers must null-check them before reading entries.
 */
data class TransactionData(
    @SerializedName("txnId")
    val txnId: String = "",
    
    @SerializedName("merchantId")
    val merchantId: String = "",
    
    @SerializedName("merchantTxnId")
    val merchantTxnId: String = "",
    
    @SerializedName("amountPaise")
    val amountPaise: Int = 0,
    
    @SerializedName("currency")
    val currency: String = "",
    
    @SerializedName("status")
    val status: String = "",
    
    @SerializedName("paymentMode")
    val paymentMode: String = "",
    
    @SerializedName("sessionId")
    val sessionId: String = "",
    
    @SerializedName("paymentInstrumentType")
    val paymentInstrumentType: String = "",
    
    @SerializedName("paymentScheme")
    val paymentScheme: String = "",
    
    @SerializedName("paymentVariant")
    val paymentVariant: String = "",
    
    @SerializedName("issuerEntity")
    val issuerEntity: String = "",
    
    @SerializedName("bankTxnId")
    val bankTxnId: String = "",
    
    @SerializedName("bankRrn")
    val bankRrn: String = "",
    
    @SerializedName("bankCode")
    val bankCode: String = "",
    
    @SerializedName("bankName")
    val bankName: String = "",
    
    @SerializedName("bankResponseCode")
    val bankResponseCode: String = "",
    
    @SerializedName("bankResponseMessage")
    val bankResponseMessage: String = "",
    
    @SerializedName("failureReasonCode")
    val failureReasonCode: String = "",
    
    @SerializedName("failureReasonMessage")
    val failureReasonMessage: String = "",
    
    @SerializedName("customerName")
    val customerName: String = "",
    
    @SerializedName("customerEmail")
    val customerEmail: String = "",
    
    @SerializedName("customerMobile")
    val customerMobile: String = "",
    
    @SerializedName("initiatedAt")
    val initiatedAt: String = "",
    
    @SerializedName("completedAt")
    val completedAt: String = "",
    
    @SerializedName("createdAt")
    val createdAt: String = "",
    
    @SerializedName("updatedAt")
    val updatedAt: String = "",
    
    @SerializedName("metadata")
    val metadata: Map<String, String>? = null,
    
    @SerializedName("udfData")
    val udfData: Map<String, String>? = null
)
