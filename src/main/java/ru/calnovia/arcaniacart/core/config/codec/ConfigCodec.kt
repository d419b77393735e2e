/*
 * Declares the two conversions between raw bytes and a config object, each driven by a
 * kotlinx.serialization strategy that the caller supplies.
 */
package ru.calnovia.arcaniacart.core.config.codec

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

interface ConfigCodec {
    /**
     * Декодировать данные в [T].
     */
    fun <T> fromBytes(data: ByteArray, deserializer: DeserializationStrategy<out T>): T?

    /**
     * Закодировать [config] в байты.
     */
    fun <T> toBytes(config: T, serializer: SerializationStrategy<in T>): ByteArray
}
