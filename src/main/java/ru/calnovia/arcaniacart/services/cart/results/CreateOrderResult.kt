/*
 * Outcome of createOrder: Ok on success or FailedToCreate, and neither carries data.
 */
package ru.calnovia.arcaniacart.services.cart.results

sealed class CreateOrderResult {
    sealed class Success: CreateOrderResult() {
        data object Ok: Success()
    }

    sealed class Error: CreateOrderResult() {
        data object FailedToCreate: Error()
    }
}
