// Stand-in for the shop's web panel, whose server does not exist here. A WebSocket server on
// 127.0.0.1 that keeps the orders in memory and speaks the plug-in's protocol, reading and writing
// the JSON itself (not with the plug-in's classes). Each connection is a game server, known by its
// Server-Id header; a wrong Authorization key is refused at the upgrade.
package stubs.panel

import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

class Panel(port: Int, private val key: String, val print: (String) -> Unit = ::println) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    class Order(val id: Int, val fields: JsonObject) {
        var lockedBy: Int? = null
        var realized = false
        var revoked = false
        val username get() = fields.getValue("username").jsonPrimitive.content
        val serverId get() = fields["serverId"]?.jsonPrimitive?.intOrNull
        val total get() = fields.getValue("independentTotal").jsonPrimitive.int
        val open get() = !realized && !revoked
        fun isFor(server: Int) = serverId == null || serverId == server
        fun toJson() = JsonObject(mapOf("id" to JsonPrimitive(id)) + fields + mapOf("locked" to JsonPrimitive(lockedBy != null)))
        val state get() = if (revoked) "revoked" else if (realized) "realized" else if (lockedBy != null) "locked" else "open"
    }

    private val fieldNames = listOf("title", "username", "count", "commands", "serverId", "independentTotal", "locked", "autoGrant", "requiredFullSlots")
    val orders = ConcurrentHashMap<Int, Order>()
    val servers = ConcurrentHashMap<WebSocket, Int>()
    private val waiting = ConcurrentHashMap<String, CompletableFuture<JsonElement>>()
    val started = CompletableFuture<Unit>()

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        if (request.getFieldValue("Authorization") != key) throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong key")
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        servers[conn] = handshake.getFieldValue("Server-Id").toIntOrNull() ?: 0
        print("[panel] server ${servers[conn]} connected")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        servers.remove(conn)?.let { print("[panel] server $it disconnected") }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = print("[panel] error: $ex")

    override fun onStart() {
        started.complete(Unit)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val envelope = Json.parseToJsonElement(message).jsonObject
        val payload = envelope.getValue("payload").jsonObject
        val name = payload.getValue("name").jsonPrimitive.content
        val id = envelope["id"]?.jsonPrimitive?.content
        when (envelope["type"]?.jsonPrimitive?.content) {
            "ask" -> {
                val data = runCatching { answer(servers[conn] ?: 0, name, payload["data"] ?: JsonNull) }
                    .onFailure { print("[panel] bad $name request: $it") }.getOrNull() ?: return
                conn.send(envelope("reply", id, name, data).toString())
            }
            "reply" -> waiting.remove(id)?.complete(payload["data"] ?: JsonNull)
            else -> print("[panel] notify $name: ${payload["data"]}")
        }
    }

    private fun answer(server: Int, name: String, data: JsonElement): JsonObject = buildJsonObject {
        val user = { data.jsonObject["username"]?.jsonPrimitive?.content.orEmpty() }
        val ordersOf = { all: Boolean -> orders.values.filter { it.username.equals(user(), true) && (all || it.open) } }
        val order = { data.jsonObject["id"]?.jsonPrimitive?.int?.let(orders::get) }
        when (name) {
            "addOrder" -> put("success", runCatching { add(data.jsonObject) }.isSuccess)
            "getOrders" -> {
                val ids = (data.jsonObject["ids"] as? JsonArray)?.map { it.jsonPrimitive.int }
                val username = data.jsonObject["username"]?.jsonPrimitive?.takeIf { it.isString }?.content
                put("orders", JsonArray(orders.values.sortedBy { it.id }
                    .filter { it.open && it.isFor(server) && (ids == null || it.id in ids) && (username == null || it.username.equals(username, true)) }
                    .map { it.toJson() }))
            }
            "lockOrder" -> put("response", order()?.let {
                synchronized(it) {
                    when {
                        !it.open -> 0
                        !it.isFor(server) -> 1
                        it.lockedBy != null -> 2
                        else -> 4.also { _ -> it.lockedBy = server }
                    }
                }
            } ?: 0)
            "realizeOrder" -> put("success", order()?.let {
                synchronized(it) { (it.open && it.lockedBy == server).also { ok -> if (ok) it.realized = true } }
            } ?: false)
            "getUserOrdersCount" -> put("count", ordersOf(false).size)
            "getUserPurchasesCount" -> put("count", ordersOf(true).size)
            "getUserOrdersTotal" -> put("total", ordersOf(false).sumOf { it.total })
            "getUserPurchasesTotal" -> put("total", ordersOf(true).sumOf { it.total })
            else -> error("unknown event $name")
        }
    }

    private fun envelope(type: String, id: String?, name: String, data: JsonElement) = buildJsonObject {
        put("type", type)
        id?.let { put("id", it) }
        put("payload", buildJsonObject { put("name", name); put("data", data) })
    }

    /** Keeps a new order (the order's fields, without id) and pushes it to the servers it is for. */
    fun add(fields: JsonObject): Order {
        require(fieldNames.all { it in fields }) { "missing fields" }
        fields.getValue("commands").jsonArray
        fields.getValue("autoGrant").jsonPrimitive.boolean
        val order = synchronized(orders) { Order(orders.size + 1, fields).also { orders[it.id] = it } }
        print("[panel] order ${order.id} added for ${order.username}")
        val push = envelope("notify", null, "newOrder", order.toJson()).toString()
        servers.filterValues(order::isFor).keys.forEach { it.send(push) }
        return order
    }

    /** Asks each server [name] with [data] and waits for the replies' data. */
    fun ask(name: String, data: JsonElement, to: (Int) -> Boolean = { true }): Map<Int, JsonElement?> =
        servers.filterValues(to).map { (conn, server) ->
            val id = UUID.randomUUID().toString()
            val reply = CompletableFuture<JsonElement>().also { waiting[id] = it }
            conn.send(envelope("ask", id, name, data).toString())
            server to runCatching { reply.get(10, TimeUnit.SECONDS) }.getOrNull()
        }.toMap()

    fun revoke(id: Int): Map<Int, JsonElement?> {
        val order = orders[id]?.takeIf { it.open } ?: return emptyMap()
        order.revoked = true
        return ask("revokeOrder", buildJsonObject { put("id", id) }, order::isFor)
    }

    fun list() = orders.values.sortedBy { it.id }.map { "#${it.id} ${it.state} ${it.toJson()}" }
}

/**
 * `stubs.panel.PanelKt <port> <key>`. Console lines:
 *   add <username> <title> <count> <total> <slots> <autoGrant> <serverId|-> <command>[:::<command>...]
 *   revoke <id>    online    list    stop
 */
fun main(args: Array<String>) {
    val panel = Panel(args.getOrElse(0) { "8765" }.toInt(), args.getOrElse(1) { "secret" })
    panel.isReuseAddr = true
    panel.start()
    panel.started.get(10, TimeUnit.SECONDS)
    println("[panel] listening on 127.0.0.1:${panel.port}")
    while (true) {
        val words = (readLine() ?: "stop").trim().split(Regex(" +"), limit = 9)
        runCatching {
            when (words[0]) {
                "add" -> panel.add(buildJsonObject {
                    put("title", words[2]); put("username", words[1]); put("count", words[3].toInt())
                    put("commands", JsonArray(words[8].split(":::").map(::JsonPrimitive)))
                    put("serverId", words[7].toIntOrNull()); put("independentTotal", words[4].toInt())
                    put("locked", false); put("autoGrant", words[6].toBooleanStrict()); put("requiredFullSlots", words[5].toInt())
                })
                "revoke" -> panel.revoke(words[1].toInt()).forEach { (server, data) -> println("[panel] server $server replied $data") }
                "online" -> panel.ask("getOnline", JsonNull).forEach { (server, data) -> println("[panel] server $server online: $data") }
                "list" -> panel.list().forEach(::println)
                "stop" -> { panel.stop(1000); exitProcess(0) }
                "" -> {}
                else -> println("[panel] unknown command")
            }
        }.onFailure { println("[panel] $it") }
    }
}
