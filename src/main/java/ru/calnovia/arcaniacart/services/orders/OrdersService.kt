/*
 * Defines the suspending contract for storing orders, claiming one by id, settling it, and
 * reporting a user's order and purchase counts and summed totals.
 */
package ru.calnovia.arcaniacart.services.orders

import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus
import java.util.Optional

/**
 * Every result is non-null: a failed request gives an empty list, zero, false or an empty
 * Optional.
 */
interface OrdersService {

    suspend fun addOrder(croppedOrderDto: CroppedOrderDto): Boolean

    suspend fun getOrders(): List<OrderDto>
    suspend fun getOrdersByIds(ids: List<Int>): List<OrderDto>
    suspend fun getOrdersByUsername(username: String): List<OrderDto>

    /**
     * The Optional carries the outcome of the claim, so callers can tell a missing order from one
     * that is already locked.
     */
    suspend fun lockOrder(id: Int): Optional<LockOrderStatus>
    suspend fun realizeOrder(id: Int): Boolean

    /**
     * Count methods return a number of records, while the Total methods return summed amounts.
     */
    suspend fun getUserOrdersCount(username: String): Int
    suspend fun getUserPurchasesCount(username: String): Int

    suspend fun getUserOrdersTotal(username: String): Int
    suspend fun getUserPurchasesTotal(username: String): Int

}
