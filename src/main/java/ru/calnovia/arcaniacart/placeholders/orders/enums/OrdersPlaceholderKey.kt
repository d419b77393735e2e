/*
 * Maps the first part of a placeholder's params to the order statistic that OrdersPlaceholders
 * answers.
 */
package ru.calnovia.arcaniacart.placeholders.orders.enums

enum class OrdersPlaceholderKey(val key: String) {
    PURCHASES_COUNT("purchases_count"),
    PURCHASES_TOTAL("purchases_total"),
    ORDERS_COUNT("orders_count"),
    ORDERS_TOTAL("orders_total"),
    ORDERS_LAST_AVAILABLE("orders_last_available"),
    ORDER_TITLE_BY_POS("order_title_by_pos")
    ;

    companion object {
        /**
         * Matching ignores case, so "Orders_Count" finds ORDERS_COUNT; an unknown key gives null.
         */
        fun fromKey(key: String): OrdersPlaceholderKey? = entries.firstOrNull { it.key.equals(key, true) }
    }
}
