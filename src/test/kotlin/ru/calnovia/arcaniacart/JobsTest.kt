/*
 * Runs the cart commands end to end against one Harness, built once because of PER_CLASS and
 * stopped in AfterAll, with a page size of 2. Each test joins its own player, so carts stay apart
 * while the server, the panel and the plug-in's connection are shared. Lines are typed at the
 * console: bare, as a player with "Name: ", or prefixed with tab or papi. Every check waits for a
 * printed line or polls the panel's records.
 */
package ru.calnovia.arcaniacart

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Jobs 2 to 11, typed at the server stand-in's console against the panel stand-in; a player each. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobsTest {
    private val h = Harness(pageSize = 2)

    init {
        // Until the panel lists server id 1, the id in api.json, among its connections, commands
        // would run before the plug-in could reach it.
        await("the plug-in to connect") { h.panel.servers.values.contains(1) }
    }

    @AfterAll
    fun stop() = h.stop()

    @Test
    fun `cart list shows pages of the cart`() {
        h.type("join Lena")
        h.type("Lena: /cart list")
        h.said("[Lena] Ваша корзина пуста")
        // delivered waits for each new-order notice, so all three orders are in the cart before it
        // is listed.
        listOf("Axe", "Bow", "Cap").forEach { h.delivered("Lena", it) }
        h.type("Lena: /cart list")
        h.said("[Lena] \nКорзина товаров (3 товаров) (стр. 1 из 2):\n\n1. Axe (x1)\n2. Bow (x1)")
        h.type("Lena: /cart list 2")
        h.said("(стр. 2 из 2):\n\n3. Cap (x1)")
        h.type("Lena: /cart list 3")
        h.said("[Lena] На этой странице ничего нет")
        h.type("Lena: /cart list 0")
        // Page 0 is refused by the page argument's minimum of 1 before the command runs.
        h.said("[Lena] Integer must not be less than 1, found 0")
        h.type("tab Lena: /cart list ")
        h.said("[tab] 1, 2")
    }

    @Test
    fun `cart give grants one order by its position`() {
        h.type("join Mark 30")
        h.type("Mark: /cart give 1")
        h.said("[Mark] Ваша корзина пуста")
        val sword = h.delivered("Mark", "Sword")
        h.delivered("Mark", "Chest", slots = 10)
        h.type("tab Mark: /cart give ")
        h.said("[tab] 1, 2")
        // Positions count from 1 in cart order, so 2 is the 10-slot Chest, which is refused.
        h.type("Mark: /cart give 2")
        h.said("[Mark] В Вашем инвентаре недостаточно слотов. Необходимо: 10")
        h.type("Mark: /cart give 3")
        h.said("[Mark] Не удалось найти товар.")
        h.type("Mark: /cart give 1")
        h.said("[Mark] Товар успешно получен!")
        h.said("[server] give Mark Sword 1")
        // A granted order runs its command at the server and is marked realized at the panel.
        assertEquals("realized", h.panel.orders.getValue(sword).state)
    }

    @Test
    fun `cart give reports a lock the panel refuses`() {
        h.type("join Ivan")
        val id = h.delivered("Ivan", "Ring")
        // Marking the order as locked by server 2 at the panel makes the plug-in's lock fail, so
        // the grant stops with the failure message.
        h.panel.orders.getValue(id).lockedBy = 2
        h.type("Ivan: /cart give 1")
        h.said("[Ivan] Не удалось получить товар.")
    }

    @Test
    fun `cart all grants every order that fits beside the ones before it`() {
        h.type("join Nina 30")
        h.delivered("Nina", "Hat")
        h.delivered("Nina", "Cape", slots = 4)
        val chest = h.delivered("Nina", "Chest", slots = 4)
        h.type("Nina: /cart all")
        h.said("[server] give Nina Hat 1")
        h.said("[server] give Nina Cape 1")
        h.said("[Nina] В Вашем инвентаре недостаточно слотов. Необходимо: 4")
        // Hat and Cape are granted; Chest, refused for its slots, stays open at the panel.
        await("two received messages") { h.messages("Nina").count { it == "Товар успешно получен!" } == 2 }
        assertEquals("open", h.panel.orders.getValue(chest).state)
    }

    @Test
    fun `cart create adds an order through the panel`() {
        h.type("join Olga")
        // Commands joined by ":::" arrive at the panel as separate strings, and the last value
        // becomes serverId 1.
        h.type("cart create Olga Hat 2 0 \"give Olga hat 2:::say thanks\" 1")
        h.said("[console] Товар успешно отправлен.")
        h.said("[Olga] Вам пришёл новый товар (Hat)")
        val order = h.panel.orders.values.single { it.username == "Olga" }.fields
        assertEquals(listOf("give Olga hat 2", "say thanks"), order.getValue("commands").jsonArray.map { (it as JsonPrimitive).content })
        assertEquals(JsonPrimitive(1), order["serverId"])
        // The fourth value is capped at 34, so 99 is refused before anything reaches the panel.
        h.type("Olga: /cart create Olga Hat 2 99 x")
        h.said("[Olga] Integer must not be more than 34, found 99")
    }

    @Test
    fun `configs reload reads the file again`() {
        h.type("cart configs reload messages")
        h.said("[console] Конфиг успешно перезагружен")
        val other = h.configs.resolve("other.json")
        val kept = other.readText()
        // Truncated JSON makes the reload fail. The old text is put back because the other tests
        // share this file and its page size of 2.
        other.writeText("{\"pages\": ")
        h.type("cart configs reload other")
        h.said("[console] Не удалось перезагрузить конфиг")
        other.writeText(kept)
        h.type("cart configs reload nothing")
        h.said("[console] Expected one of messages, other for type, found 'nothing'")
    }

    @Test
    fun `a joining player is told of undelivered orders`() {
        h.order("Petr", "Gem")
        h.order("Petr", "Orb")
        // The orders are added while Petr is offline. Waiting until the service counts both makes
        // the join notice report 2.
        await("the orders in the cart") { runBlocking { h.plugin.services.orders.getUserOrdersCount("Petr") } == 2 }
        h.type("join Petr")
        h.said("[Petr] У Вас в корзине есть купленные товары (2). Не забудьте их забрать!")
    }

    @Test
    fun `an auto-grant order is granted when the panel pushes it`() {
        h.type("join Rita")
        // No command is typed: the push alone grants an auto-grant order to the online player.
        val id = h.order("Rita", "Apple", autoGrant = true)
        h.said("[server] give Rita Apple 1")
        await("the order realized") { h.panel.orders.getValue(id).state == "realized" }
    }

    @Test
    fun `a revoked order leaves the cart`() {
        h.type("join Sam")
        val id = h.delivered("Sam", "Boots")
        // Server 1 answers the revoke with a null payload, and the order is gone from the cart.
        assertEquals(mapOf(1 to JsonNull), h.panel.revoke(id))
        h.type("Sam: /cart list")
        h.said("[Sam] Ваша корзина пуста")
    }

    @Test
    fun `the panel gets the online count`() {
        h.type("join Uma")
        val players = h.panel.ask("getOnline", JsonNull).getValue(1)!!.jsonObject.getValue("players")
        assertEquals(JsonPrimitive(h.server.onlinePlayers.size), players)
    }

    @Test
    fun `placeholders resolve for the player or a named one`() {
        h.type("join Tom")
        h.delivered("Tom", "Sword", total = 10)
        h.delivered("Tom", "Shield", total = 15)
        h.type("Tom: /cart give 1")
        h.said("[Tom] Товар успешно получен!")
        // Tom has been granted Sword, so one order is left, Shield with total 15. An unknown key
        // comes back as typed.
        h.type("papi Tom: %ArcaniaCart_purchases_count% %ArcaniaCart_purchases_total% %ArcaniaCart_orders_count% " +
            "%ArcaniaCart_orders_total% %ArcaniaCart_orders_last_available% %ArcaniaCart_order_title_by_pos-1% %ArcaniaCart_nothing%")
        h.said("[papi] 2 25 1 15 Shield Shield %ArcaniaCart_nothing%")
        // A "-Tom" suffix gives Tom's values even though Uma asks.
        h.type("papi Uma: %ArcaniaCart_orders_count-Tom% %ArcaniaCart_order_title_by_pos-1-Tom% %ArcaniaCart_purchases_total-Tom%")
        h.said("[papi] 1 Shield 25")
    }
}
