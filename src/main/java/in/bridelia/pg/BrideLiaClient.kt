/*
 * BrideLiaClient sends JSON HTTP requests to the payment gateway for the Payments, Transactions
 * and Refunds resources, which receive this client as their ApiRequester. request builds the URL
 * from the configured base URL, path and query, adds authentication and tracing headers, runs the
 * blocking call on the IO dispatcher and parses the body into a JsonObject. Non-2xx statuses and
 * 2xx bodies with success set to false become ApiException, with message and code taken from
 * extractError. Failed attempts are retried with exponential backoff only for GET, HEAD and
 * OPTIONS, or when an idempotency key is supplied.
 */
package `in`.bridelia.pg

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import `in`.bridelia.pg.exceptions.ApiException
import `in`.bridelia.pg.exceptions.BrideLiaException
import `in`.bridelia.pg.models.RequestOptions
import `in`.bridelia.pg.resources.Payments
import `in`.bridelia.pg.resources.Refunds
import `in`.bridelia.pg.resources.Transactions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Main client for the BrideLia Payment Gateway.
 *
 * @param config Configuration containing API key, merchant ID, and environment.
 * @param okHttpClient Optional custom OkHttpClient.
 */
class BrideLiaClient(
    private val config: BrideLiaConfig,
    okHttpClient: OkHttpClient? = null
) : ApiRequester {

    private companion object {
        const val SDK_VERSION = "1.2.1"
        const val DEFAULT_TIMEOUT_MS = 30_000L
        /**
         * Number of retries after the first attempt, so a retryable request makes at most three
         * attempts.
         */
        const val MAX_RETRIES = 2
        const val BASE_RETRY_DELAY = 500L
        val SAFE_METHODS: Set<String> = setOf("GET", "HEAD", "OPTIONS")
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * A caller-supplied client is used as is; otherwise connect, read and write each time out
     * after 30 seconds.
     */
    private val baseClient: OkHttpClient = okHttpClient ?: OkHttpClient.Builder()
        .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    private val gson = Gson()

    /** Access the Payments resource. */
    val payments: Payments = Payments(config, this)

    /** Access the Transactions resource. */
    val transactions: Transactions = Transactions(config, this)

    /** Access the Refunds resource. */
    val refunds: Refunds = Refunds(this)

    /**
     * Returns the parsed body of the first successful attempt, or throws BrideLiaException or
     * ApiException once attempts run out or an error is not retryable.
     */
    override suspend fun request(
        method: String,
        path: String,
        body: Any?,
        query: Map<String, String>?,
        options: RequestOptions?
    ): JsonObject {
        // Makes "payments" and "/payments" resolve to the same URL under the base URL.
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        val httpUrl = "${config.resolvedBaseUrl()}$normalizedPath".toHttpUrl()
        val urlBuilder = httpUrl.newBuilder()
        query?.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        val finalUrl = urlBuilder.build()

        // Created once per call, so every retry of this request sends the same X-Request-Id.
        val requestId = UUID.randomUUID().toString()
        // Only safe methods or requests carrying an idempotency key are retried
        val isSafeToRetry = SAFE_METHODS.contains(method.uppercase()) || options?.idempotencyKey != null
        // For example, a POST without an idempotency key gets 1 attempt, while a GET gets 3.
        val maxAttempts = if (isSafeToRetry) MAX_RETRIES + 1 else 1

        // Use a per-request client with custom timeout if specified
        val callClient = if (options?.timeoutMs != null) {
            // newBuilder keeps the base client's settings and adds a call timeout, which limits
            // the whole call rather than one phase.
            baseClient.newBuilder()
                .callTimeout(options.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
        } else {
            baseClient
        }

        var lastException: Exception? = null

        for (attempt in 0 until maxAttempts) {
            if (attempt > 0) {
                // Attempt 1 waits 500 ms and attempt 2 waits 1000 ms before sending.
                val delayMs = BASE_RETRY_DELAY * (1L shl (attempt - 1)) // 500, 1000, 2000...
                delay(delayMs)
            }

            try {
                // The request is rebuilt on every attempt, with the same URL, headers and body.
                val reqBuilder = Request.Builder()
                    .url(finalUrl)
                    .header("X-Api-Key", config.apiKey)
                    .header("X-Merchant-Id", config.merchantId)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "bridelia-android/$SDK_VERSION")
                    .header("X-Request-Id", requestId)

                options?.idempotencyKey?.let {
                    reqBuilder.header("Idempotency-Key", it)
                }

                // A null body is sent as an empty JSON object.
                val jsonBody = if (body != null) gson.toJson(body) else "{}"

                // GET and HEAD carry no body and DELETE is sent without one, while every other
                // method sends jsonBody.
                when (method.uppercase()) {
                    "GET", "HEAD" -> reqBuilder.method(method.uppercase(), null)
                    "DELETE" -> reqBuilder.delete()
                    else -> reqBuilder.method(method.uppercase(), jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                }

                // execute blocks the thread, so it runs on the IO dispatcher rather than the
                // caller's coroutine context.
                val response = withContext(Dispatchers.IO) {
                    callClient.newCall(reqBuilder.build()).execute()
                }

                val responseText = response.body?.string() ?: ""
                val json: JsonObject = try {
                    // Valid JSON that is not an object, such as an array, becomes an empty
                    // JsonObject, while unparseable text becomes an INVALID_RESPONSE ApiException
                    // that is handled by the ApiException catch below.
                    JsonParser.parseString(responseText).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
                } catch (e: Exception) {
                    throw ApiException("Invalid JSON response (HTTP ${response.code})", "INVALID_RESPONSE", response.code)
                }

                // Non-2xx HTTP response -> throw ApiException (with classification)
                if (!response.isSuccessful) {
                    val (errMsg, errCode) = extractError(json, response.code)
                    val traceId = json.get("traceId")?.asString
                    val apiEx = ApiException(errMsg, errCode, response.code, traceId)
                    // A retryable error status skips to the next attempt unless this is the last
                    // one, in which case it is thrown.
                    if (apiEx.retryable && attempt < maxAttempts - 1) {
                        lastException = apiEx
                        continue
                    }
                    throw apiEx
                }

                // 2xx response but business-level failure
                val successField = json.get("success")
                // Only an explicit false fails the call, and a missing or null success field
                // counts as success.
                if (successField != null && !successField.isJsonNull && !successField.asBoolean) {
                    val (errMsg, errCode) = extractError(json, response.code)
                    val traceId = json.get("traceId")?.asString
                    throw ApiException(errMsg, errCode, response.code, traceId)
                }

                return json

            } catch (e: IOException) {
                // Connection failures and timeouts surface as NETWORK_ERROR and are retried
                // whenever attempts remain.
                val networkEx = BrideLiaException(
                    "Network error: unable to reach the BrideLia API",
                    "NETWORK_ERROR"
                )
                if (attempt < maxAttempts - 1) {
                    lastException = networkEx
                } else {
                    throw networkEx
                }
            } catch (e: ApiException) {
                // Also catches the invalid-JSON and business-failure exceptions thrown above,
                // which are retried only when their retryable flag is set.
                if (e.retryable && attempt < maxAttempts - 1) {
                    lastException = e
                } else {
                    throw e
                }
            }
        }

        throw lastException ?: BrideLiaException("Request failed after retries", "RETRY_EXHAUSTED")
    }

    /**
     * Prefers a nested error object, so {"error":{"message":"Bad"}} gives ("Bad", "API_ERROR").
     * Otherwise it falls back to errorMessage, then message, then a generic text, so an empty body
     * with status 502 gives ("Request failed with status 502", "API_ERROR").
     */
    private fun extractError(json: JsonObject, statusCode: Int): Pair<String, String> {
        val errorObj = json.get("error") as? JsonObject
        if (errorObj != null) {
            val msg = errorObj.get("message")?.asString
            val code = errorObj.get("code")?.asString
            if (msg != null) return Pair(msg, code ?: "API_ERROR")
        }
        val msg = json.get("errorMessage")?.asString
            ?: json.get("message")?.asString
            ?: "Request failed with status $statusCode"
        val code = json.get("errorCode")?.asString ?: "API_ERROR"
        return Pair(msg, code)
    }
}
