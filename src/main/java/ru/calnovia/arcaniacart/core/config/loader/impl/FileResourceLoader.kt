/*
 * Persists configuration bytes in one file, moving blocking reads and writes onto the IO
 * dispatcher.
 */
package ru.calnovia.arcaniacart.core.config.loader.impl

import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calnovia.arcaniacart.core.config.loader.ConfigResourceLoader

class FileResourceLoader(private val path: Path) : ConfigResourceLoader {
    /**
     * Reading a missing file throws rather than returning empty bytes.
     */
    override suspend fun load(): ByteArray = withContext(Dispatchers.IO) {
        return@withContext path.toFile().readBytes()
    }

    override suspend fun save(data: ByteArray) = withContext(Dispatchers.IO) {
        // Only the immediate parent is created; if a higher directory is missing, createDirectory
        // throws.
        if (path.parent?.exists() != true) path.parent?.createDirectory()
        if (!path.exists()) path.createFile()

        path.toFile().writeBytes(data)
    }
}
