package ru.calnovia.arcaniacart.core.config

/**
 * Call load before get or the no-argument save; save(config) sets the config by itself.
 */
interface ConfigService<T> {
    /**
     * Получает уже загруженный конфиг (синхронно).
     * Конфиг должен быть инициализирован через [load].
     */
    fun get(): T

    /**
     * Загружает конфиг и инициализирует сервис.
     * Если ресурс не удалось прочитать, будет использован и сохранён дефолтный конфиг.
     */
    suspend fun load(): T

    /**
     * Сохраняет текущий конфиг на диск/в ресурс.
     */
    suspend fun save()

    /**
     * Сохраняет переданный конфиг на диск/в ресурс и обновляет внутренний конфиг.
     */
    suspend fun save(config: T)
}
