/*
 * Seven required string fields; amount and timestamp stay text, with the checksum alongside.
 */
package `in`.bridelia.pg.models

data class ReturnUrlParams(
    val merchantTxnId: String,
    val brideliaTxnId: String,
    val status: String,
    val amount: String,
    val currency: String,
    val timestamp: String,
    val checksum: String
)
