/*
 * Abstraction for announcing newly received orders; implementations decide how they are delivered.
 */
package ru.calnovia.arcaniacart.events.orders.publishers

import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

interface OrdersEventsPublisher {

    suspend fun publishNewOrder(order: OrderDto)
}
