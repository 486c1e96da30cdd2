/*
 * An error answer from the gateway: its HTTP status, code and trace id. Timeouts, rate limits and
 * server errors are retryable; other statuses are not.
 */
package `in`.bridelia.pg.exceptions

class ApiException(
    message: String,
    code: String,
    val statusCode: Int,
    val traceId: String? = null
) : BrideLiaException(message, code) {
    val retryable: Boolean = statusCode == 408 || statusCode == 429 || statusCode >= 500
}
