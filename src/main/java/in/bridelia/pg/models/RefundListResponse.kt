/*
 * One page of refunds, with the page's position in the whole list.
 */
package `in`.bridelia.pg.models

data class RefundListResponse(
    val data: List<RefundResponse> = emptyList(),
    val pagination: Pagination? = null
) {
    data class Pagination(
        val page: Int = 0,
        val size: Int = 0,
        val totalElements: Int = 0,
        val totalPages: Int = 0
    )
}
