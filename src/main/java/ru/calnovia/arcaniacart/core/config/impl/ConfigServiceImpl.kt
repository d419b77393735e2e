/*
 * Keeps one cached config object that is read and written through a resource loader and a codec.
 * Call load before get or the no-argument save, while save(config) sets the cache itself.
 */
package ru.calnovia.arcaniacart.core.config.impl

import kotlinx.serialization.KSerializer
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.config.codec.ConfigCodec
import ru.calnovia.arcaniacart.core.config.loader.ConfigResourceLoader

class ConfigServiceImpl<T : Any>(
    private val resourceLoader: ConfigResourceLoader,
    private val codec: ConfigCodec,
    private val serializer: KSerializer<T>,
    private val defaultConfig: T
) : ConfigService<T> {

    /**
     * Stays null until load or save(config) sets it.
     */
    private var configInstance: T? = null

    override fun get(): T {
        check(configInstance != null) {
            "Конфиг ещё не загружен! Сначала вызовите reload()."
        }
        return configInstance!!
    }

    override suspend fun load(): T {
        // Only read failures are swallowed here and fall back to the default; an exception thrown
        // while decoding is not caught.
        val bytes = runCatching { resourceLoader.load() }.getOrNull()
        configInstance = bytes?.let {
            codec.fromBytes(it, serializer) ?: defaultConfig
        } ?: defaultConfig

        // Writes the default only when nothing was read, not when decoding returned null.
        if (bytes == null) save()

        return configInstance!!
    }

    override suspend fun save() {
        val current = checkNotNull(configInstance) {
            "Нельзя сохранить: конфиг ещё не загружен! Сначала reload()."
        }

        val bytes = codec.toBytes(current, serializer)
        resourceLoader.save(bytes)
    }

    override suspend fun save(config: T) {
        configInstance = config
        val bytes = codec.toBytes(config, serializer)
        resourceLoader.save(bytes)
    }
}
