// Stand-in for Paper's Player (org.bukkit.entity): a name, an inventory and a message log.
package org.bukkit.entity

import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory

class Player(server: Server, override val name: String, val inventory: Inventory) : CommandSender(server), OfflinePlayer
