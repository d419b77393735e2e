/*
 * Grants a player's stored orders, creates new orders and builds cart pages from them. Every grant
 * goes through processOrderGrant, which checks free inventory slots when the player is online,
 * then locks the order through OrdersService and then realizes it. An exception thrown during a
 * grant becomes FailedToProcess instead of escaping. Order lists are fetched from OrdersService on
 * each call, so an index refers to the list as it stands at that moment.
 */
package ru.calnovia.arcaniacart.services.cart.impl

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import ru.calnovia.arcaniacart.core.extensions.emptySlots
import ru.calnovia.arcaniacart.core.utils.Paginated
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.CreateOrderResult
import ru.calnovia.arcaniacart.services.cart.results.GetCartPageResult
import ru.calnovia.arcaniacart.services.cart.results.GrantAllOrdersResult
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult
import ru.calnovia.arcaniacart.services.orders.OrdersService
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus

internal class CartServiceImpl(private val ordersService: OrdersService) : CartService {
    override suspend fun grantSingleOrder(
        username: String,
        orderIdx: Int,
    ): GrantOrderResult = with(ordersService.getOrdersByUsername(username)) {
        if (this.isEmpty()) return@with GrantOrderResult.Error.OrdersIsEmpty

        // orderIdx is zero-based into the fetched list; an out-of-range index gives
        // OffsetOrderNotFound instead of throwing.
        val order = this.getOrNull(orderIdx) ?: return@with GrantOrderResult.Error.OffsetOrderNotFound
        runCatching { processOrderGrant(username, order) }.getOrElse { GrantOrderResult.Error.FailedToProcess }
    }

    /**
     * This overload grants the given OrderDto without fetching the list, so it does no empty or
     * index check.
     */
    override suspend fun grantSingleOrder(
        username: String,
        order: OrderDto,
    ): GrantOrderResult = runCatching { processOrderGrant(username, order) }
        .getOrElse { GrantOrderResult.Error.FailedToProcess }

    override suspend fun grantAllOrders(username: String): GrantAllOrdersResult = with(ordersService.getOrdersByUsername(username)) {
        if (this.isEmpty()) return@with GrantAllOrdersResult.Error.OrdersIsEmpty

        // Orders are granted one by one; an exception in one becomes FailedToProcess in its slot
        // and does not stop the rest. Their commands run only after all are granted, so the slots
        // of the orders granted so far are taken off the free ones.
        var reservedSlots = 0
        // Example: an online player has 10 empty slots and orders need 4 and 7. The first succeeds
        // and reserves 4, so the second sees 10 - 4 = 6 < 7 and gets
        // InsufficientInventorySlots(7).
        val results = this.map { order ->
            runCatching { processOrderGrant(username, order, reservedSlots) }.getOrElse { GrantOrderResult.Error.FailedToProcess }
                .also { if (it is GrantOrderResult.Success.Ok) reservedSlots += order.requiredFullSlots }
        }
        return@with GrantAllOrdersResult.Success.Ok(results)
    }

    override suspend fun createOrder(
        title: String,
        username: String,
        count: Int,
        commands: List<String>,
        slots: Int,
        serverId: Int?,
    ): CreateOrderResult {
        // The DTO is built from positional arguments, so their order must match CroppedOrderDto's
        // constructor; serverId may be null.
        val dto = CroppedOrderDto(title, username, count, commands, serverId, 0, false, false, slots)
        // addOrder's boolean maps directly to Ok or FailedToCreate.
        return ordersService.addOrder(dto).let { state ->
            if (state) {
                CreateOrderResult.Success.Ok
            } else {
                CreateOrderResult.Error.FailedToCreate
            }
        }
    }

    override suspend fun getCartPage(
        username: String,
        page: Int,
        pageSize: Int,
    ): GetCartPageResult {
        val orders = ordersService.getOrdersByUsername(username).ifEmpty {
            return@getCartPage GetCartPageResult.Error.OrdersIsEmpty
        }

        val paginated = Paginated(orders.size, pageSize)
        val start = paginated.getStartPage(page)
        val end = paginated.getEndPage(page)
        // Equal bounds mean the page has no entries, which is reported as PageIsEmpty rather than
        // as an empty Ok.
        if (start == end) {
            return GetCartPageResult.Error.PageIsEmpty
        }

        // idx is the one-based position in the whole cart, not in the page: with start 10, the
        // first entry gets 11.
        val entries = orders.subList(start, end)
            .mapIndexed { idx, order -> GetCartPageResult.Success.Entry(
                idx = start + idx + 1,
                name = order.title,
                count = order.count,
            )}


        return GetCartPageResult.Success.Ok(
            pages = paginated.getPagesCount(),
            itemsCount = orders.size,
            entries = entries,
        )
    }

    /**
     * Uses the stored order count instead of loading the orders.
     */
    override suspend fun getUserPagesCount(username: String, pageSize: Int): Int =
        ordersService.getUserOrdersCount(username)
            .run { Paginated(this, pageSize).getPagesCount() }

    private suspend fun processOrderGrant(username: String, order: OrderDto, reservedSlots: Int = 0): GrantOrderResult {
        // An offline player is not a Player instance, so the slot check is skipped and the order
        // is still locked and realized.
        val player = (Bukkit.getPlayer(username) ?: Bukkit.getOfflinePlayer(username))
        if (player is Player) {
            if (player.inventory.emptySlots - reservedSlots < order.requiredFullSlots)
                return GrantOrderResult.Error.InsufficientInventorySlots(order.requiredFullSlots)
        }

        // An empty Optional or any status other than SUCCESS returns FailedToLock at once, so
        // canBeGranted is always true past this point.
        val canBeGranted = ordersService.lockOrder(order.id)
            .map { it == LockOrderStatus.SUCCESS }
            .orElse(false)
            .also { if (!it) return GrantOrderResult.Error.FailedToLock }

        if (canBeGranted) {
            if (ordersService.realizeOrder(order.id)) {
                return GrantOrderResult.Success.Ok(order)
            }
        }

        // Reached only when the lock succeeded but realizeOrder returned false.
        return GrantOrderResult.Error.FailedToRealize
    }
}
