/*
 * Declares the suspending cart operations for one user: reading a page of orders, counting pages,
 * creating an order, and granting one order or all of them. Every operation except the page count
 * returns a sealed result, so callers match its Success and Error branches exhaustively.
 */
package ru.calnovia.arcaniacart.services.cart

import ru.calnovia.arcaniacart.services.cart.results.CreateOrderResult
import ru.calnovia.arcaniacart.services.cart.results.GetCartPageResult
import ru.calnovia.arcaniacart.services.cart.results.GrantAllOrdersResult
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

interface CartService {
    suspend fun getCartPage(username: String, page: Int, pageSize: Int): GetCartPageResult
    suspend fun getUserPagesCount(username: String, pageSize: Int): Int
    suspend fun createOrder(
        title: String,
        username: String,
        count: Int,
        commands: List<String>,
        slots: Int,
        serverId: Int?
    ): CreateOrderResult
    /**
     * This overload picks the order by index and the next one by an OrderDto.
     */
    suspend fun grantSingleOrder(username: String, orderIdx: Int): GrantOrderResult

    suspend fun grantSingleOrder(username: String, order: OrderDto): GrantOrderResult
    /**
     * A failure on one order can still sit inside the Success list.
     */
    suspend fun grantAllOrders(username: String): GrantAllOrdersResult
}
