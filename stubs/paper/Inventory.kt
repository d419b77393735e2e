// Stand-in for Paper's inventory (org.bukkit.inventory): 41 slots, 36 storage, 4 armour and the
// off-hand; an empty slot is null.
package org.bukkit.inventory

class ItemStack

class Inventory(occupiedStorage: Int) {
    val contents: Array<ItemStack?> = Array(41) { if (it < occupiedStorage) ItemStack() else null }
}
