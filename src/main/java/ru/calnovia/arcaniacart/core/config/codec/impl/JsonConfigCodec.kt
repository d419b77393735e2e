/*
 * Implements the byte codec with kotlinx.serialization JSON: decoding reads the bytes as UTF-8
 * text and parses it, and encoding goes the other way.
 */
package ru.calnovia.arcaniacart.core.config.codec.impl

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import ru.calnovia.arcaniacart.core.config.codec.ConfigCodec

/**
 * Кодек, использующий kotlinx.serialization.json для конвертации.
 */
class JsonConfigCodec(
    private val json: Json = Json { prettyPrint = true }
    ) : ConfigCodec {
    // Returns a non-null value even though the interface allows null; malformed JSON makes Json
    // throw rather than return null.
    override fun <T> fromBytes(data: ByteArray, deserializer: DeserializationStrategy<out T>): T {
        return json.decodeFromString(deserializer, data.decodeToString())
    }

    override fun <T> toBytes(config: T, serializer: SerializationStrategy<in T>): ByteArray {
        return json.encodeToString(serializer, config).encodeToByteArray()
    }


}
