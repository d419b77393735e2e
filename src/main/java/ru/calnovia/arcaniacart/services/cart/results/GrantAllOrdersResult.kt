/*
 * Outcome of grantAllOrders: a list of single-order results, which may include errors, or
 * OrdersIsEmpty.
 */
package ru.calnovia.arcaniacart.services.cart.results

sealed class GrantAllOrdersResult {
    sealed class Success: GrantAllOrdersResult() {
        data class Ok(val results: List<GrantOrderResult>): Success()
    }

    sealed class Error: GrantAllOrdersResult() {
        data object OrdersIsEmpty: Error()
    }
}
