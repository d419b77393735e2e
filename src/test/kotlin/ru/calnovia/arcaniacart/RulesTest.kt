/*
 * Tests the rules beneath the jobs with in-process fakes where possible. A scripted OrdersSocket
 * feeds OrdersServiceImpl and CartServiceImpl to cover the lock-code mapping, the service's own
 * lock record and every grant branch. The socket's private Json is reached by reflection to check
 * envelope encoding, and a bare WebSocketClient is connected to the panel and shut down.
 * OrdersPlaceholders is probed over OrdersServiceMock, and two probe commands show the execution
 * orders. One Harness serves the tests that need a server, players or the panel.
 */
package ru.calnovia.arcaniacart

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import dev.jorel.commandapi.executors.CommandArguments
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.bukkit.OfflinePlayer
import org.bukkit.command.CommandSender
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketClient
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketConfig
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketSerializer
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEnvelope
import ru.calnovia.arcaniacart.events.orders.publishers.OrdersEventsPublisher
import ru.calnovia.arcaniacart.placeholders.orders.OrdersPlaceholders
import ru.calnovia.arcaniacart.services.cart.impl.CartServiceImpl
import ru.calnovia.arcaniacart.services.cart.results.GrantAllOrdersResult
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult
import ru.calnovia.arcaniacart.services.orders.impl.OrdersServiceImpl
import ru.calnovia.arcaniacart.services.orders.impl.OrdersServiceMock
import ru.calnovia.arcaniacart.socket.OrdersSocket
import ru.calnovia.arcaniacart.socket.events.AddOrderC2S
import ru.calnovia.arcaniacart.socket.events.GetOrdersC2S
import ru.calnovia.arcaniacart.socket.events.GetUserOrdersCountC2S
import ru.calnovia.arcaniacart.socket.events.GetUserOrdersTotalC2S
import ru.calnovia.arcaniacart.socket.events.GetUserPurchasesCountC2S
import ru.calnovia.arcaniacart.socket.events.GetUserPurchasesTotalC2S
import ru.calnovia.arcaniacart.socket.events.LockOrderC2S
import ru.calnovia.arcaniacart.socket.events.NewOrderS2C
import ru.calnovia.arcaniacart.socket.events.RealizeOrderC2S
import ru.calnovia.arcaniacart.socket.events.RevokeOrderS2C
import ru.calnovia.arcaniacart.socket.events.ServerEvent
import ru.calnovia.arcaniacart.socket.events.ServerEventSerializer
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus
import ru.calnovia.arcaniacart.socket.impl.ServerSocketImpl

/** The rules the jobs rest on: lock statuses, grant branches, the wire JSON, placeholders, command order. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RulesTest {
    private val h = Harness()
    private val none = object : OrdersEventsPublisher {
        override suspend fun publishNewOrder(order: OrderDto) {}
    }

    @AfterAll
    fun stop() = h.stop()

    /** A panel connection that answers lock with [lock] (null: the request fails) and realize with [realize]. */
    private class Socket(val orders: List<OrderDto>, val lock: Int?, val realize: Boolean) : OrdersSocket {
        // Counts only lock requests that got an answer, so a test can tell whether the service
        // asked the socket or answered from its own record.
        var locks = 0
        private fun <T> fail() = Result.failure<T>(Exception("no panel"))
        override suspend fun addOrder(data: AddOrderC2S.Request) = fail<AddOrderC2S.Response>()
        override suspend fun getOrders(data: GetOrdersC2S.Request.Data) = Result.success(GetOrdersC2S.Response(GetOrdersC2S.Response.Data(orders)))
        override suspend fun lockOrder(data: LockOrderC2S.Request.Data) =
            lock?.also { locks++ }?.let { Result.success(LockOrderC2S.Response(LockOrderC2S.Response.Data(it))) } ?: fail()
        override suspend fun realizeOrder(data: RealizeOrderC2S.Request.Data) = Result.success(RealizeOrderC2S.Response(RealizeOrderC2S.Response.Data(realize)))
        override suspend fun getUserOrdersCount(data: GetUserOrdersCountC2S.Request.Data) = fail<GetUserOrdersCountC2S.Response>()
        override suspend fun getUserPurchasesCount(data: GetUserPurchasesCountC2S.Request.Data) = fail<GetUserPurchasesCountC2S.Response>()
        override suspend fun getUserOrdersTotal(data: GetUserOrdersTotalC2S.Request.Data) = fail<GetUserOrdersTotalC2S.Response>()
        override suspend fun getUserPurchasesTotal(data: GetUserPurchasesTotalC2S.Request.Data) = fail<GetUserPurchasesTotalC2S.Response>()
        override fun onNewOrder(handler: suspend (NewOrderS2C.Request) -> Unit) {}
        override fun onRevokeOrder(handler: suspend (RevokeOrderS2C.Request) -> RevokeOrderS2C.Response) {}
    }

    /**
     * Builds an OrderDto with the id ahead of the order fields, titled "T" plus the id, with total
     * 5 and one command.
     */
    private fun order(id: Int, username: String, slots: Int = 0) = OrderDto(id, "T$id", username, 1, listOf("c$id"), null, 5, false, false, slots)

    /**
     * Loading once through getOrders fills the service with the socket's list, so later calls work
     * on it.
     */
    private fun orders(socket: Socket) = OrdersServiceImpl(socket, none).also { runBlocking { it.getOrders() } }

    @Test
    fun `lock codes map to statuses and a taken lock is kept until realized`() = runBlocking {
        // Codes 0 to 4 map in order to these statuses. Code 5 has none, so lockOrder gives an
        // empty Optional, as it does for a failed request.
        val expected = listOf(LockOrderStatus.ORDER_NOT_FOUND, LockOrderStatus.NOT_FOR_THIS_SERVER,
            LockOrderStatus.ALREADY_LOCKED, LockOrderStatus.FAILED_TO_LOCK, LockOrderStatus.SUCCESS, null)
        (0..5).forEach { code -> assertEquals(expected[code], orders(Socket(emptyList(), code, true)).lockOrder(1).orElse(null)) }
        assertNull(orders(Socket(emptyList(), null, true)).lockOrder(1).orElse(null))

        // Code 4 takes the lock, but the panel refuses to realize. The service therefore keeps its
        // lock record and answers the next lockOrder with ALREADY_LOCKED itself, and the socket
        // sees only one lock request.
        val refused = Socket(emptyList(), 4, false)
        val service = orders(refused)
        service.lockOrder(1)
        service.realizeOrder(1)
        assertEquals(LockOrderStatus.ALREADY_LOCKED, service.lockOrder(1).get())
        assertEquals(1, refused.locks)

        // When realizing succeeds the record is dropped, so the next lockOrder goes to the socket
        // again, for two requests.
        val realized = Socket(emptyList(), 4, true)
        orders(realized).apply { lockOrder(1); realizeOrder(1); lockOrder(1) }
        assertEquals(2, realized.locks)
    }

    @Test
    fun `granting an order takes each branch`() = runBlocking {
        h.type("join Gus 30")
        // Each call builds a fresh service over a socket that holds Gus's two orders, the second
        // needing 7 free slots, with the given lock code and realize answer.
        val cart = { lock: Int, realize: Boolean -> CartServiceImpl(orders(Socket(listOf(order(1, "Gus"), order(2, "Gus", slots = 7)), lock, realize))) }
        // Offsets here count from 0: Ann has no orders, and 2 and -1 lie outside Gus's two.
        assertEquals(GrantOrderResult.Error.OrdersIsEmpty, cart(4, true).grantSingleOrder("Ann", 0))
        assertEquals(GrantOrderResult.Error.OffsetOrderNotFound, cart(4, true).grantSingleOrder("Gus", 2))
        assertEquals(GrantOrderResult.Error.OffsetOrderNotFound, cart(4, true).grantSingleOrder("Gus", -1))
        assertEquals(GrantOrderResult.Error.InsufficientInventorySlots(7), cart(4, true).grantSingleOrder("Gus", 1))
        // Lock code 2, ALREADY_LOCKED, ends in FailedToLock, and a refused realize ends in
        // FailedToRealize.
        assertEquals(GrantOrderResult.Error.FailedToLock, cart(2, true).grantSingleOrder("Gus", 0))
        assertEquals(GrantOrderResult.Error.FailedToRealize, cart(4, false).grantSingleOrder("Gus", 0))
        // The lowercase name still finds Gus's orders.
        assertEquals(GrantOrderResult.Success.Ok(order(1, "Gus")), cart(4, true).grantSingleOrder("gus", 0))
        // Given an order directly, for a player who is not online, the grant returns Ok with that
        // order despite its 7 slots.
        assertEquals(GrantOrderResult.Success.Ok(order(2, "Offline", slots = 7)), cart(4, true).grantSingleOrder("Offline", order(2, "Offline", slots = 7)))
        assertEquals(GrantAllOrdersResult.Error.OrdersIsEmpty, cart(4, true).grantAllOrders("Ann"))
        // grantAllOrders tries every order and returns Success with one result each, failures
        // included.
        assertEquals(GrantAllOrdersResult.Success.Ok(listOf(GrantOrderResult.Success.Ok(order(1, "Gus")), GrantOrderResult.Error.InsufficientInventorySlots(7))),
            cart(4, true).grantAllOrders("Gus"))
    }

    @Test
    fun `envelopes go both ways in the socket's JSON and an unknown event is refused`() {
        // The socket is built only so its private transformer can be read by reflection; the test
        // encodes and decodes with it and sends nothing.
        val socket = ServerSocketImpl("http://127.0.0.1:1/".toHttpUrl(), "k", 1)
        val json = ServerSocketImpl::class.java.getDeclaredField("transformer").apply { isAccessible = true }.get(socket) as Json
        val envelope = WebSocketEnvelope.serializer(ServerEventSerializer)
        // An Ask encodes as type "ask" with its id and a payload of the event name and its data,
        // with every field written, the null serverId included.
        val ask = json.encodeToString(envelope, WebSocketEnvelope.Ask("7", AddOrderC2S.Request(CroppedOrderDto("T", "U", 1, listOf("c"), null, 2, false, true, 3))))
        assertEquals(Json.parseToJsonElement("""{"type":"ask","id":"7","payload":{"name":"addOrder","data":{"title":"T","username":"U","count":1,
            "commands":["c"],"serverId":null,"independentTotal":2,"locked":false,"autoGrant":true,"requiredFullSlots":3}}}"""), Json.parseToJsonElement(ask))
        // A key the event does not know, extra here, is ignored when decoding.
        val reply = json.decodeFromString(envelope, """{"type":"reply","id":"7","payload":{"name":"lockOrder","data":{"response":4},"extra":1}}""")
        assertEquals(WebSocketEnvelope.Reply<ServerEvent>("7", LockOrderC2S.Response(LockOrderC2S.Response.Data(4))), reply)
        val revoke = json.encodeToString(envelope, WebSocketEnvelope.Reply("8", RevokeOrderS2C.Response(null)))
        assertEquals(Json.parseToJsonElement("""{"type":"reply","id":"8","payload":{"name":"revokeOrder","data":null}}"""), Json.parseToJsonElement(revoke))
        // An event name that is not known makes decoding throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            json.decodeFromString(envelope, """{"type":"notify","payload":{"name":"deleteEverything","data":null}}""")
        }
    }

    @Test
    fun `shutdown closes the client's open socket`() {
        // Server-Id 7 keeps this connection apart from the plug-in's, which the panel lists as 1.
        val request = Request.Builder().url("http://127.0.0.1:${h.panel.port}/").addHeader("Authorization", "secret").addHeader("Server-Id", "7").build()
        val client = WebSocketClient(WebSocketConfig(request, WebSocketSerializer(Json, ServerEventSerializer)))
        await("the client to connect") { 7 in h.panel.servers.values }
        client.shutdown()
        await("the socket to close") { 7 !in h.panel.servers.values }
    }

    @Test
    fun `placeholder parameters pick the key, the position and the player`() = runBlocking {
        val mock = OrdersServiceMock(none)
        // Tom's cart holds A at position 1 and B at position 2.
        listOf("A", "B").forEach { mock.addOrder(CroppedOrderDto(it, "Tom", 1, emptyList(), null, 1, false, false, 0)) }
        val placeholders = OrdersPlaceholders("ArcaniaCart", "a", "1", mock)
        val tom = OfflinePlayer.Offline("Tom")
        val answers = listOf("order_title_by_pos-2", "ORDER_TITLE_BY_POS-1", "order_title_by_pos-x", "order_title_by_pos-0",
            "order_title_by_pos-3", "orders_count-Alex", "orders_last_available-Alex", "orders").map { placeholders.onRequest(tom, it) }
        // Keys match without regard to case. A position that is not a number, is 0 or lies past
        // the end gives null. A trailing -Alex asks about Alex, who has 0 orders and no last one,
        // and a bare key that is not known gives null.
        assertEquals(listOf("B", "A", null, null, null, "0", null, null), answers)
    }

    /**
     * Each run records its start and end for its sender, 500 ms apart, so overlapping runs show up
     * interleaved.
     */
    private class Probe(order: ExecutionOrder, override val name: String) : Command.Async(order) {
        override val permission = "probe"
        val events = CopyOnWriteArrayList<String>()
        override suspend fun execute(sender: CommandSender, arguments: CommandArguments, session: CoroutineSession) {
            events += "start ${sender.name}"
            delay(500)
            events += "end ${sender.name}"
        }
    }

    @Test
    fun `sequential commands wait for the same sender's earlier run only`() {
        h.type("join Kim")
        h.type("join Lee")
        // Both probes are built and registered on the live plug-in, under the names seq and conc.
        val sequential = Probe(Command.Async.ExecutionOrder.SEQUENTIALLY, "seq").also { it.build(h.plugin).register(h.plugin) }
        val concurrent = Probe(Command.Async.ExecutionOrder.CONCURRENT, "conc").also { it.build(h.plugin).register(h.plugin) }
        // All five lines are typed at once, without waiting for any run.
        listOf("Kim: /seq", "Kim: /seq", "Lee: /seq", "Kim: /conc", "Kim: /conc").forEach(h::type)
        await("all runs to end") { sequential.events.size == 6 && concurrent.events.size == 4 }
        val kim = sequential.events.filter { it.endsWith("Kim") }
        assertEquals(listOf("start Kim", "end Kim", "start Kim", "end Kim"), kim)
        // Lee's run starts before Kim's first one ends, so SEQUENTIALLY orders runs per sender
        // only.
        assert(sequential.events.indexOf("start Lee") < sequential.events.indexOf("end Kim"))
        // CONCURRENT runs of the same sender overlap: both start before either ends.
        assertEquals(listOf("start Kim", "start Kim", "end Kim", "end Kim"), concurrent.events.toList())
    }
}
