/*
 * Declares order operations over a socket: suspending calls that each return their typed response
 * wrapped in Result, so callers check the Result for failure, plus two registrations for handlers
 * of incoming events. Only addOrder takes a whole Request; the other calls take its inner
 * Request.Data.
 */
package ru.calnovia.arcaniacart.socket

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

interface OrdersSocket {
    suspend fun addOrder(data: AddOrderC2S.Request): Result<AddOrderC2S.Response>

    suspend fun getOrders(data: GetOrdersC2S.Request.Data): Result<GetOrdersC2S.Response>

    suspend fun lockOrder(data: LockOrderC2S.Request.Data): Result<LockOrderC2S.Response>

    suspend fun realizeOrder(data: RealizeOrderC2S.Request.Data): Result<RealizeOrderC2S.Response>

    /**
     * The four per-user queries from here split counts from totals and orders from purchases, each
     * with its own event type.
     */
    suspend fun getUserOrdersCount(data: GetUserOrdersCountC2S.Request.Data): Result<GetUserOrdersCountC2S.Response>

    suspend fun getUserPurchasesCount(data: GetUserPurchasesCountC2S.Request.Data): Result<GetUserPurchasesCountC2S.Response>

    suspend fun getUserOrdersTotal(data: GetUserOrdersTotalC2S.Request.Data): Result<GetUserOrdersTotalC2S.Response>

    suspend fun getUserPurchasesTotal(data: GetUserPurchasesTotalC2S.Request.Data): Result<GetUserPurchasesTotalC2S.Response>

    /**
     * The handler returns Unit, so it produces no reply value for a new-order event.
     */
    fun onNewOrder(handler: suspend (NewOrderS2C.Request) -> Unit)

    /**
     * Unlike onNewOrder, this handler must build a RevokeOrderS2C.Response for each revoke request
     * it receives.
     */
    fun onRevokeOrder(handler: suspend (RevokeOrderS2C.Request) -> RevokeOrderS2C.Response)
}
