/*
 * Wraps the refund endpoints. Each suspend method checks its input locally and throws
 * ValidationException before any request is sent. It then passes the HTTP method, path, body or
 * query map and options to the shared ApiRequester. The JsonObject that comes back is mapped to a
 * model with one Gson instance. Only list reshapes the response before mapping it.
 */
package `in`.bridelia.pg.resources

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import `in`.bridelia.pg.ApiRequester
import `in`.bridelia.pg.exceptions.ValidationException
import `in`.bridelia.pg.models.CreateRefundRequest
import `in`.bridelia.pg.models.RefundListParams
import `in`.bridelia.pg.models.RefundListResponse
import `in`.bridelia.pg.models.RefundResponse
import `in`.bridelia.pg.models.RequestOptions

import java.net.URLEncoder

class Refunds internal constructor(private val requester: ApiRequester) {

    private val gson = Gson()

    /**
     * Create a new refund.
     */
    suspend fun create(
        params: CreateRefundRequest,
        options: RequestOptions? = null
    ): RefundResponse {
        // Both checks run before the request, so a blank txnId or an amount of 0 or below never
        // reaches the network; amount is checked only for its sign.
        if (params.txnId.isBlank()) throw ValidationException("txnId", "txnId is required")
        if (params.amount <= 0) throw ValidationException("amount", "amount must be a positive integer (in paise)")
        val jsonResponse = requester.request("POST", "/api/v2/refunds", params, null, options)
        return gson.fromJson(jsonResponse, RefundResponse::class.java)
    }

    /**
     * Get the status of a refund by refund ID.
     */
    suspend fun getStatus(
        refundId: String,
        options: RequestOptions? = null
    ): RefundResponse {
        if (refundId.isBlank()) throw ValidationException("refundId", "refundId is required")
        // Encoding keeps characters such as '/' or '?' inside the ID from changing the request
        // path.
        val encodedId = URLEncoder.encode(refundId, "UTF-8")
        val jsonResponse = requester.request("GET", "/api/v2/refunds/$encodedId", null, null, options)
        return gson.fromJson(jsonResponse, RefundResponse::class.java)
    }

    /**
     * List refunds with optional filters.
     */
    suspend fun list(
        filters: RefundListParams? = null,
        options: RequestOptions? = null
    ): RefundListResponse {
        // Only non-null filter fields become query entries; with null filters the map stays empty
        // and the request carries no filters.
        val queryMap = mutableMapOf<String, String>()
        
        filters?.let { f ->
            f.txnId?.let { queryMap["txnId"] = it }
            f.status?.let { queryMap["status"] = it }
            f.fromDate?.let { queryMap["fromDate"] = it }
            f.toDate?.let { queryMap["toDate"] = it }
            
            f.page?.let { 
                // A page of 0 passes and -1 throws, before any request is made.
                if (it < 0) throw ValidationException("page", "page must be >= 0")
                queryMap["page"] = it.toString() 
            }
            
            f.size?.let { 
                // Both bounds are inclusive: 1 and 100 pass, while 0 or 101 throw.
                if (it < 1 || it > 100) throw ValidationException("size", "size must be between 1 and 100")
                queryMap["size"] = it.toString() 
            }
        }
        
        val jsonResponse = requester.request("GET", "/api/v2/refunds", null, queryMap, options)
        
        // When data is an object, it is flattened, so
        // {"data":{"refunds":[...],"pagination":{...}}} becomes {"data":[...],"pagination":{...}}.
        // An empty array or object stands in for a missing part. If data is missing or not an
        // object, the response is mapped unchanged.
        if (jsonResponse.has("data") && jsonResponse["data"].isJsonObject) {
            val dataObj = jsonResponse["data"].asJsonObject
            jsonResponse.add("data", dataObj.getAsJsonArray("refunds") ?: JsonArray())
            jsonResponse.add("pagination", dataObj.getAsJsonObject("pagination") ?: JsonObject())
        }
        
        return gson.fromJson(jsonResponse, RefundListResponse::class.java)
    }
}
