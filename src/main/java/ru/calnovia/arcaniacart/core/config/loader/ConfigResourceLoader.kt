/*
 * Contract for reading and writing a configuration's raw bytes asynchronously.
 */
package ru.calnovia.arcaniacart.core.config.loader

interface ConfigResourceLoader {
    suspend fun load(): ByteArray
    suspend fun save(data: ByteArray)
}
