/*
 * Picks the concrete deserializer for an incoming JSON event by reading its "name" field. For each
 * known name it returns either a C2S Response serializer or an S2C Request serializer, all
 * producing ServerEvent subtypes.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ServerEventSerializer : JsonContentPolymorphicSerializer<ServerEvent>(ServerEvent::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ServerEvent> =
        when (val id = element.jsonObject.getValue("name").jsonPrimitive.content) {
            "addOrder" -> AddOrderC2S.Response.serializer()
            "lockOrder" -> LockOrderC2S.Response.serializer()
            "realizeOrder" -> RealizeOrderC2S.Response.serializer()
            "revokeOrder" -> RevokeOrderS2C.Request.serializer()
            "getUserOrdersCount" -> GetUserOrdersCountC2S.Response.serializer()
            "getUserOrdersTotal" -> GetUserOrdersTotalC2S.Response.serializer()
            "getOnline" -> GetOnlineS2C.Request.serializer()
            "getOrders" -> GetOrdersC2S.Response.serializer()
            "newOrder" -> NewOrderS2C.Request.serializer()
            "getUserPurchasesCount" -> GetUserPurchasesCountC2S.Response.serializer()
            "getUserPurchasesTotal" -> GetUserPurchasesTotalC2S.Response.serializer()
            else -> throw IllegalArgumentException("Unsupported Event type")
        }
}
