/*
 * Declares one suspending call that sends a request by method and path, with optional body, query
 * and options, returning the JSON object of the reply.
 */
package `in`.bridelia.pg

import com.google.gson.JsonObject
import `in`.bridelia.pg.models.RequestOptions

/**
 * Interface for making requests to the BrideLia API.
 */
internal interface ApiRequester {
    suspend fun request(
        method: String,
        path: String,
        body: Any? = null,
        query: Map<String, String>? = null,
        options: RequestOptions? = null
    ): JsonObject
}
