/*
 * Outcome of getCartPage: on success, a page of entries with the total page and item counts; on
 * error, a case that tells an empty cart apart from an empty requested page.
 */
package ru.calnovia.arcaniacart.services.cart.results

sealed class GetCartPageResult {
    sealed class Success: GetCartPageResult() {
        data class Ok(
            val pages: Int,
            val itemsCount: Int,
            val entries: List<Entry>
        ): Success()

        data class Entry(
            val idx: Int,
            val name: String,
            val count: Int
        )
    }

    sealed class Error: GetCartPageResult() {
        data object OrdersIsEmpty: Error()
        data object PageIsEmpty: Error()
    }
}
