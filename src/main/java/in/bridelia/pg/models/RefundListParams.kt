/*
 * Optional filters for listing refunds; a null field is left out of the query.
 */
package `in`.bridelia.pg.models

data class RefundListParams @JvmOverloads constructor(
    val txnId: String? = null,
    val status: String? = null,
    val fromDate: String? = null,
    val toDate: String? = null,
    val page: Int? = null,
    val size: Int? = null
)
