/*
 * Optional per-request idempotency key and millisecond timeout, each null unless given.
 */
package `in`.bridelia.pg.models

data class RequestOptions(
    val idempotencyKey: String? = null,
    val timeoutMs: Long? = null
)
