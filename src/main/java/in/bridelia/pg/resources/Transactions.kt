/*
 * Queries the payment enquiry endpoint for one merchant transaction ID. The request body also
 * carries clientCode from config and an optional spTxnId. The response object is read twice: once
 * whole into TransactionData, and once for four top-level envelope fields read by hand with
 * defaults.
 */
package `in`.bridelia.pg.resources

import com.google.gson.Gson

import `in`.bridelia.pg.ApiRequester
import `in`.bridelia.pg.BrideLiaConfig
import `in`.bridelia.pg.exceptions.ValidationException
import `in`.bridelia.pg.models.RequestOptions
import `in`.bridelia.pg.models.TransactionData
import `in`.bridelia.pg.models.TransactionEnquiryResponse

class Transactions internal constructor(
    private val config: BrideLiaConfig,
    private val requester: ApiRequester
) {

    private val gson = Gson()

    /**
     * Get transaction status by merchantTxnId.
     */
    suspend fun enquiry(
        merchantTxnId: String,
        spTxnId: String? = null,
        options: RequestOptions? = null
    ): TransactionEnquiryResponse {
        if (merchantTxnId.isBlank()) throw ValidationException("merchantTxnId", "merchantTxnId is required")

        // clientCode is taken from config on every call, not from the caller.
        val payload = mutableMapOf<String, Any>(
            "clientCode" to config.clientCode,
            "merchantTxnId" to merchantTxnId
        )
        // The spTxnId key is added only when non-null, so it is left out of the body rather than
        // sent as null.
        spTxnId?.let { payload["spTxnId"] = it }

        val jsonResponse = requester.request("POST", "/api/v2/payments/enquiry", payload, null, options)

        // TransactionData is mapped from the whole top-level object. A missing success, status,
        // message or traceId yields false or an empty string instead of failing.
        return TransactionEnquiryResponse(
            data = gson.fromJson(jsonResponse, TransactionData::class.java),
            success = jsonResponse.get("success")?.asBoolean ?: false,
            status = jsonResponse.get("status")?.asString ?: "",
            message = jsonResponse.get("message")?.asString ?: "",
            traceId = jsonResponse.get("traceId")?.asString ?: ""
        )
    }
}
