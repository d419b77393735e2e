/*
 * Null slot count minus five, floored at zero: 3 null slots give 0.
 */
package ru.calnovia.arcaniacart.core.extensions

import org.bukkit.inventory.Inventory

val Inventory.emptySlots: Int
    get() = contents.count { it == null }.let { (it - 5).coerceAtLeast(0) }
