/*
 * Outcome of granting a single order: Ok carries the granted OrderDto, and every Error case is a
 * singleton except InsufficientInventorySlots.
 */
package ru.calnovia.arcaniacart.services.cart.results

import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

sealed class GrantOrderResult {
    sealed class Success: GrantOrderResult() {
        data class Ok(val order: OrderDto): Success()
    }

    sealed class Error: GrantOrderResult() {
        data object OrdersIsEmpty: Error()

        data object FailedToLock: Error()
        data object FailedToRealize: Error()
        /**
         * The slot count in required is returned to the caller.
         */
        data class InsufficientInventorySlots(val required: Int): Error()
        data object OffsetOrderNotFound: Error()
        data object FailedToProcess: Error()
    }
}
