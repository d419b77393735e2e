/*
 * Connects this server to a remote service over one WebSocket and exposes it through the order and
 * online interfaces. Construction first builds a JSON configuration that registers every request
 * and response event type, then a client whose handshake request carries the key and server id as
 * headers. Events pushed by the remote side are routed by name to handlers registered through the
 * on-methods, and some handlers return a reply. Outgoing calls wrap their data in a request event
 * and hand it to the client's ask, whose Result is returned unchanged.
 */
package ru.calnovia.arcaniacart.socket.impl

import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okhttp3.HttpUrl
import okhttp3.Request
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketClient
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketConfig
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketSerializer
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEvent
import ru.calnovia.arcaniacart.socket.OnlineSocket
import ru.calnovia.arcaniacart.socket.OrdersSocket
import ru.calnovia.arcaniacart.socket.events.AddOrderC2S
import ru.calnovia.arcaniacart.socket.events.GetOnlineS2C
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

/**
 * The url, key and serverId are only used to build the handshake request, so changing any of them
 * needs a new instance.
 */
class ServerSocketImpl(
    url: HttpUrl,
    key: String,
    serverId: Int
) : OrdersSocket, OnlineSocket {

    /**
     * Registering each event class under WebSocketEvent lets a polymorphic WebSocketEvent value be
     * encoded and decoded with its concrete serializer instead of failing as unknown.
     */
    private val transformer = Json {
        serializersModule = SerializersModule {
            polymorphic(WebSocketEvent::class) {
                subclass(AddOrderC2S.Request::class, AddOrderC2S.Request.serializer())
                subclass(AddOrderC2S.Response::class, AddOrderC2S.Response.serializer())
                subclass(GetOrdersC2S.Request::class, GetOrdersC2S.Request.serializer())
                subclass(GetOrdersC2S.Response::class, GetOrdersC2S.Response.serializer())
                subclass(LockOrderC2S.Request::class, LockOrderC2S.Request.serializer())
                subclass(LockOrderC2S.Response::class, LockOrderC2S.Response.serializer())
                subclass(RealizeOrderC2S.Request::class, RealizeOrderC2S.Request.serializer())
                subclass(RealizeOrderC2S.Response::class, RealizeOrderC2S.Response.serializer())
                subclass(GetUserOrdersCountC2S.Request::class, GetUserOrdersCountC2S.Request.serializer())
                subclass(GetUserOrdersCountC2S.Response::class, GetUserOrdersCountC2S.Response.serializer())
                subclass(GetUserPurchasesCountC2S.Request::class, GetUserPurchasesCountC2S.Request.serializer())
                subclass(GetUserPurchasesCountC2S.Response::class, GetUserPurchasesCountC2S.Response.serializer())
                subclass(GetUserOrdersTotalC2S.Request::class, GetUserOrdersTotalC2S.Request.serializer())
                subclass(GetUserOrdersTotalC2S.Response::class, GetUserOrdersTotalC2S.Response.serializer())
                subclass(GetUserPurchasesTotalC2S.Request::class, GetUserPurchasesTotalC2S.Request.serializer())
                subclass(GetUserPurchasesTotalC2S.Response::class, GetUserPurchasesTotalC2S.Response.serializer())
                subclass(NewOrderS2C.Request::class, NewOrderS2C.Request.serializer())
                subclass(RevokeOrderS2C.Request::class, RevokeOrderS2C.Request.serializer())
                subclass(RevokeOrderS2C.Response::class, RevokeOrderS2C.Response.serializer())
                subclass(GetOnlineS2C.Request::class, GetOnlineS2C.Request.serializer())
                subclass(GetOnlineS2C.Response::class, GetOnlineS2C.Response.serializer())
                // Any discriminator value that matches none of the registered subclasses falls
                // back to ServerEventSerializer rather than throwing.
                defaultDeserializer { ServerEventSerializer }
            }
        }
        // Properties equal to their default values are still written, so the peer always receives
        // every field.
        encodeDefaults = true
        // Incoming objects may carry keys the local classes lack without failing to decode.
        ignoreUnknownKeys = true
        // With NONE, encoded objects carry no class discriminator key, so adding a subclass above
        // does not add a type field to the JSON on the wire.
        classDiscriminatorMode = ClassDiscriminatorMode.NONE
    }

    /**
     * The client is typed on ServerEvent, and its frames go through ServerEventSerializer combined
     * with the transformer above, so both must know the same event set.
     */
    private val socket: WebSocketClient<ServerEvent> = WebSocketClient(
        WebSocketConfig(
            request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "ArcaniaCart/1.0.0")
                .addHeader("Authorization", key)
                .addHeader("Server-Id", serverId.toString())
                .build(),

            serializer = WebSocketSerializer(
                transformer = transformer,
                serializer = ServerEventSerializer
            )
        )
    )

    /**
     * The handler's return value is sent back as the reply to "getOnline". The cast relies on
     * events under that name being decoded as GetOnlineS2C.Request, and any other type makes it
     * throw.
     */
    override fun onGetOnline(handler: suspend (GetOnlineS2C.Request) -> GetOnlineS2C.Response) {
        socket.subscribeWithReply("getOnline") { event ->
            handler(event as GetOnlineS2C.Request)
        }
    }

    /**
     * Plain subscribe is used because new orders need no reply: the handler returns Unit.
     */
    override fun onNewOrder(handler: suspend (NewOrderS2C.Request) -> Unit) {
        socket.subscribe("newOrder") { event ->
            handler(event as NewOrderS2C.Request)
        }
    }

    /**
     * As with getOnline, the handler's RevokeOrderS2C.Response becomes the reply sent for
     * "revokeOrder".
     */
    override fun onRevokeOrder(handler: suspend (RevokeOrderS2C.Request) -> RevokeOrderS2C.Response) {
        socket.subscribeWithReply("revokeOrder") { event ->
            handler(event as RevokeOrderS2C.Request)
        }
    }

    /**
     * Unlike the other calls, addOrder takes a ready Request and passes it to ask as is, without
     * wrapping Data.
     */
    override suspend fun addOrder(data: AddOrderC2S.Request): Result<AddOrderC2S.Response> = socket.ask(data)

    /**
     * The caller supplies only the Data, which is wrapped in a GetOrdersC2S.Request here. The
     * response type is inferred from the declared return type of the call.
     */
    override suspend fun getOrders(data: GetOrdersC2S.Request.Data): Result<GetOrdersC2S.Response> = socket.ask(GetOrdersC2S.Request(data))

    /**
     * The Data is wrapped in a LockOrderC2S.Request before asking.
     */
    override suspend fun lockOrder(data: LockOrderC2S.Request.Data): Result<LockOrderC2S.Response> = socket.ask(LockOrderC2S.Request(data))

    /**
     * The Data is wrapped in a RealizeOrderC2S.Request before asking.
     */
    override suspend fun realizeOrder(data: RealizeOrderC2S.Request.Data): Result<RealizeOrderC2S.Response> = socket.ask(RealizeOrderC2S.Request(data))

    /**
     * This and the three count and total queries below follow the same wrap-then-ask pattern, each
     * with its own request and response types.
     */
    override suspend fun getUserOrdersCount(data: GetUserOrdersCountC2S.Request.Data): Result<GetUserOrdersCountC2S.Response> =
        socket.ask(GetUserOrdersCountC2S.Request(data))

    override suspend fun getUserPurchasesCount(data: GetUserPurchasesCountC2S.Request.Data): Result<GetUserPurchasesCountC2S.Response> =
        socket.ask(GetUserPurchasesCountC2S.Request(data))

    override suspend fun getUserOrdersTotal(data: GetUserOrdersTotalC2S.Request.Data): Result<GetUserOrdersTotalC2S.Response> =
        socket.ask(GetUserOrdersTotalC2S.Request(data))

    override suspend fun getUserPurchasesTotal(data: GetUserPurchasesTotalC2S.Request.Data): Result<GetUserPurchasesTotalC2S.Response> =
        socket.ask(GetUserPurchasesTotalC2S.Request(data))

}
