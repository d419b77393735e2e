/*
 * Keeps orders in memory, gives each added order the next sequential id and announces it through
 * the publisher. A separate id set tracks locks, and realizing an order removes both the order and
 * its lock. Username lookups ignore case, and purchase figures reuse the order figures.
 */
package ru.calnovia.arcaniacart.services.orders.impl

import ru.calnovia.arcaniacart.events.orders.publishers.OrdersEventsPublisher
import ru.calnovia.arcaniacart.services.orders.OrdersService
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus
import java.util.Optional

class OrdersServiceMock(private val eventsPublisher: OrdersEventsPublisher) : OrdersService {

    private val orders = mutableListOf<OrderDto>()

    /**
     * Starts at 0, so the first id handed out is 1. Ids are not reused after realizeOrder removes
     * an order.
     */
    private var currentId = 0
    private fun getCurrentId(): Int {
        currentId++
        return currentId
    }

    /**
     * Ids claimed by lockOrder, kept apart from the DTO's own locked flag, which this class never
     * reads.
     */
    private val locked = mutableSetOf<Int>()

    override suspend fun addOrder(croppedOrderDto: CroppedOrderDto): Boolean {
        val newOrder = OrderDto(
            id = getCurrentId(),
            title = croppedOrderDto.title,
            username = croppedOrderDto.username,
            count = croppedOrderDto.count,
            commands = croppedOrderDto.commands,
            serverId = croppedOrderDto.serverId,
            independentTotal = croppedOrderDto.independentTotal,
            locked = croppedOrderDto.locked,
            autoGrant = croppedOrderDto.autoGrant,
            requiredFullSlots = croppedOrderDto.requiredFullSlots
        )
        orders.add(newOrder)
        // Publishing comes after storing, so a listener that queries the service already sees the
        // new order.
        eventsPublisher.publishNewOrder(newOrder)
        return true
    }

    override suspend fun getOrders(): List<OrderDto> = orders.toList()
    override suspend fun getOrdersByIds(ids: List<Int>): List<OrderDto> = orders.filter { it.id in ids }
    override suspend fun getOrdersByUsername(username: String): List<OrderDto> = orders.filter { it.username.equals(username, ignoreCase = true) }
    override suspend fun lockOrder(id: Int): Optional<LockOrderStatus> {
        // A missing id is reported as ORDER_NOT_FOUND, so this mock never returns an empty
        // Optional.
        val order = orders.firstOrNull { it.id == id } ?: return Optional.of(LockOrderStatus.ORDER_NOT_FOUND)
        if (locked.contains(id)) return Optional.of(LockOrderStatus.ALREADY_LOCKED)
        locked.add(order.id)
        return Optional.of(LockOrderStatus.SUCCESS)
    }

    override suspend fun realizeOrder(id: Int): Boolean {
        val order = orders.firstOrNull { it.id == id } ?: return false
        // Dropping the lock as well keeps the locked set limited to ids of stored orders.
        orders.remove(order)
        locked.remove(id)
        return true
    }

    override suspend fun getUserOrdersCount(username: String): Int = orders.count { it.username.equals(username, ignoreCase = true) }
    override suspend fun getUserPurchasesCount(username: String): Int {
        // The mock keeps no separate purchase records
        return getUserOrdersCount(username)
    }
    /**
     * Sums independentTotal: two orders of 50 and 30 under the same name, in any letter case, give
     * 80.
     */
    override suspend fun getUserOrdersTotal(username: String): Int = orders.filter { it.username.equals(username, ignoreCase = true) }.sumOf { order -> order.independentTotal }
    override suspend fun getUserPurchasesTotal(username: String): Int {
        return getUserOrdersTotal(username)
    }

}
