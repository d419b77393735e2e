/*
 * Serves PlaceholderAPI requests for order and purchase statistics. It splits the params, maps the
 * first part to an OrdersPlaceholderKey, and asks OrdersService about the named player, or the
 * requesting player if no name is given. Service calls run inside runBlocking, so the calling
 * thread waits for them. runCatching turns any thrown exception into a null reply.
 */
package ru.calnovia.arcaniacart.placeholders.orders

import kotlinx.coroutines.runBlocking
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.OfflinePlayer
import ru.calnovia.arcaniacart.placeholders.orders.enums.OrdersPlaceholderKey
import ru.calnovia.arcaniacart.services.orders.OrdersService

class OrdersPlaceholders(
    private val pluginIdentifier: String,
    private val author: String,
    private val version: String,
    val ordersService: OrdersService
) : PlaceholderExpansion() {
    override fun getIdentifier(): String = pluginIdentifier
    override fun getAuthor(): String = author
    override fun getVersion(): String  = version

    override fun onRequest(player: OfflinePlayer, params: String): String? {
        // A player without a known name gets no value, since every key needs this name as its
        // fallback.
        val issuerUsername = player.name ?: return null

        return runCatching {
            runBlocking {
                // Params look like "<key>-<arg>-<arg>"; missing username falls back to the requesting player
                val paramParts = params.split("-")

                // An empty params string splits into one empty part, so that request is rejected
                // by fromKey, not by firstOrNull.
                val placeholderKeyRaw = paramParts.firstOrNull() ?: return@runBlocking null
                val key = OrdersPlaceholderKey.fromKey(placeholderKeyRaw) ?: return@runBlocking null

                when (key) {
                    OrdersPlaceholderKey.PURCHASES_COUNT -> {
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 1)
                        val purchases = ordersService.getUserPurchasesCount(username)
                        purchases.toString()
                    }

                    OrdersPlaceholderKey.PURCHASES_TOTAL -> {
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 1)
                        val total = ordersService.getUserPurchasesTotal(username)
                        total.toString()
                    }

                    OrdersPlaceholderKey.ORDERS_COUNT -> {
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 1)
                        val count = ordersService.getUserOrdersCount(username)
                        count.toString()
                    }

                    OrdersPlaceholderKey.ORDERS_TOTAL -> {
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 1)
                        val total = ordersService.getUserOrdersTotal(username)
                        total.toString()
                    }

                    OrdersPlaceholderKey.ORDERS_LAST_AVAILABLE -> {
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 1)
                        val orders = ordersService.getOrdersByUsername(username)
                        // This is the last element of the list the service returns; with no orders
                        // the title is null.
                        val lastOrder = orders.lastOrNull()
                        lastOrder?.title
                    }

                    OrdersPlaceholderKey.ORDER_TITLE_BY_POS -> {
                        // A missing or non-numeric position ends the request with null before any
                        // service call.
                        val orderIdx = getIntOrNull(paramParts, idx = 1) ?: return@runBlocking null
                        val username = getUsernameOrIssuer(paramParts, issuerUsername, idx = 2)
                        val orders = ordersService.getOrdersByUsername(username)
                        // Positions are 1-based: "order_title_by_pos-2-Steve" reads Steve's orders
                        // and returns index 1. Zero, negatives or a position past the end give
                        // null.
                        orders.getOrNull(orderIdx - 1)?.title

                    }
                }
            }
        }.getOrNull()
    }


    /**
     * Only the part at idx can name a user; any later parts are ignored.
     */
    private fun getUsernameOrIssuer(paramParts: List<String>, issuerUsername: String, idx: Int) = paramParts.getOrNull(idx) ?: issuerUsername
    private fun getIntOrNull(paramParts: List<String>, idx: Int) = paramParts.getOrNull(idx)?.toIntOrNull()
}
