/*
 * Keeps a local Caffeine-backed cache of orders in step with a remote orders socket and answers
 * order queries from it or from the socket. At construction it launches a background load of all
 * orders and registers socket handlers: orders pushed as new are cached and then published as
 * events, and revoked orders are dropped from the cache. Per-user order lists, counts and totals
 * read only the cache, while purchase figures come from the socket. Ids locked successfully are
 * remembered locally until a successful realize clears them.
 */
package ru.calnovia.arcaniacart.services.orders.impl

import com.github.benmanes.caffeine.cache.Caffeine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.calnovia.arcaniacart.core.cache.SuspendCache
import ru.calnovia.arcaniacart.core.cache.SuspendCacheImpl
import ru.calnovia.arcaniacart.events.orders.publishers.OrdersEventsPublisher
import ru.calnovia.arcaniacart.services.orders.OrdersService
import ru.calnovia.arcaniacart.socket.OrdersSocket
import ru.calnovia.arcaniacart.socket.events.AddOrderC2S
import ru.calnovia.arcaniacart.socket.events.GetOrdersC2S
import ru.calnovia.arcaniacart.socket.events.GetUserPurchasesCountC2S
import ru.calnovia.arcaniacart.socket.events.GetUserPurchasesTotalC2S
import ru.calnovia.arcaniacart.socket.events.LockOrderC2S
import ru.calnovia.arcaniacart.socket.events.RealizeOrderC2S
import ru.calnovia.arcaniacart.socket.events.RevokeOrderS2C
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus
import java.util.Optional

class OrdersServiceImpl(
    private val socket: OrdersSocket,
    private val eventsPublisher: OrdersEventsPublisher,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : OrdersService {
    private val cache: SuspendCache<Int, OrderDto> = SuspendCacheImpl(Caffeine.newBuilder().buildAsync<Int, OrderDto>())
    /**
     * Ids this instance has locked successfully. lockOrder answers ALREADY_LOCKED for them without
     * calling the socket, and realizeOrder removes them on success.
     */
    private val locked = mutableSetOf<Int>()

    init {
        // Fill the cache with the current orders
        coroutineScope.launch { getOrders() }

        // The order is cached before it is published as an event.
        onNewOrder { order ->
            cache.synchronous().put(order.id, order)
            eventsPublisher.publishNewOrder(order)
        }
        onRevokeOrder { id -> cache.synchronous().invalidate(id) }
    }

    private fun onNewOrder(function: suspend (data: OrderDto) -> Unit) {
        socket.onNewOrder { request -> function(request.data) }
    }

    private fun onRevokeOrder(function: suspend (data: Int) -> Unit) {
        socket.onRevokeOrder { request ->
            function(request.data.id)
            // The revoke handler must return a socket response, so it sends one with null data
            // after invalidating the cache entry.
            RevokeOrderS2C.Response(null)
        }
    }

    override suspend fun addOrder(croppedOrderDto: CroppedOrderDto) =
        socket.addOrder(AddOrderC2S.Request(croppedOrderDto)).getOrNull()?.data?.success ?: false

    override suspend fun getOrders(): List<OrderDto> {
        // Both filter fields are sent as null. A failed call gives an empty list, so putAll adds
        // nothing and existing cache entries stay.
        val orders = socket.getOrders(GetOrdersC2S.Request.Data(null, null)).getOrNull()?.data?.orders ?: emptyList()
        cache.synchronous().putAll(orders.associateBy { it.id })
        return orders
    }

    /**
     * The loader asks the socket for exactly the keys it is given and keys the replies by id. Ids
     * the socket does not return are absent from the resulting list.
     */
    override suspend fun getOrdersByIds(ids: List<Int>) =
        cache.getAll(ids) { keys ->
            val orders = socket.getOrders(GetOrdersC2S.Request.Data(keys.toList(), null)).getOrNull()?.data?.orders
                ?: emptyList()
            orders.associateBy { it.id }
        }.values.toList()

    /**
     * Usernames are compared case-insensitively by lowercasing both sides. Only cached orders are
     * searched, so results depend on the cache having been filled.
     */
    override suspend fun getOrdersByUsername(username: String) =
        cache.synchronous().asMap().values.filter { it.username.lowercase() == username.lowercase() }

    override suspend fun lockOrder(id: Int): Optional<LockOrderStatus> {
        if (locked.contains(id)) return Optional.ofNullable(LockOrderStatus.ALREADY_LOCKED)
        val status =
            socket.lockOrder(LockOrderC2S.Request.Data(id)).getOrNull()?.data?.response?.let {
                // The socket replies with a numeric code. For example, 4 becomes SUCCESS and the
                // id is added to locked. Any code outside 0–4, or a failed call, yields an empty
                // Optional.
                when (it) {
                    0 -> LockOrderStatus.ORDER_NOT_FOUND
                    1 -> LockOrderStatus.NOT_FOR_THIS_SERVER
                    2 -> LockOrderStatus.ALREADY_LOCKED
                    3 -> LockOrderStatus.FAILED_TO_LOCK
                    4 -> LockOrderStatus.SUCCESS
                    else -> null
                }
            }
        if (status == LockOrderStatus.SUCCESS) locked.add(id)
        return Optional.ofNullable(status)
    }

    override suspend fun realizeOrder(id: Int): Boolean {
        // A failed call counts as false, which leaves the id both locked and cached.
        val isSuccess = socket.realizeOrder(RealizeOrderC2S.Request.Data(id)).getOrNull()?.data?.success ?: false
        if (isSuccess) {
            locked.remove(id)
            cache.synchronous().invalidate(id)
        }
        return isSuccess
    }

    override suspend fun getUserOrdersCount(username: String) =
        cache.synchronous().asMap().values.count { it.username.lowercase() == username.lowercase() }

    override suspend fun getUserPurchasesCount(username: String) =
        socket.getUserPurchasesCount(GetUserPurchasesCountC2S.Request.Data(username)).getOrNull()?.data?.count ?: 0

    override suspend fun getUserOrdersTotal(username: String) =
        cache.synchronous().asMap().values
            .filter { it.username.lowercase() == username.lowercase() }
            .sumOf { it.independentTotal }

    override suspend fun getUserPurchasesTotal(username: String) =
        socket.getUserPurchasesTotal(GetUserPurchasesTotalC2S.Request.Data(username)).getOrNull()?.data?.total ?: 0
}
