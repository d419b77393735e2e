package ru.calnovia.arcaniacart.core.utils

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

object Uuid {

    // Security random
    private val random = SecureRandom()

    /**
     * Generates a V7 UUID (Universally Unique Identifier) using a timestamp-based approach for time-ordered UUIDs.
     *
     * The V7 UUID is composed of a timestamp component (based on the current time in milliseconds) and random bytes
     * to ensure uniqueness. The timestamp allows the generated UUIDs to be ordered based on creation time, making
     * it suitable for systems that require ordered unique identifiers.
     *
     * @return A UUID String.
     */
    fun v7(): String {
        // All 16 bytes are filled randomly first. The timestamp, version and variant bits are then
        // written over them, so this order must hold.
        val value = ByteArray(16)

        // Generate 16 random bytes
        random.nextBytes(value)

        // Get the current time in milliseconds
        val timestamp = Instant.now().toEpochMilli()

        // Set the timestamp in the first 6 bytes of the UUID
        value[0] = (timestamp shr 40 and 0xFF).toByte()
        // The 48-bit millisecond timestamp is stored big-endian, so byte-wise order follows
        // creation time.
        value[1] = (timestamp shr 32 and 0xFF).toByte()
        value[2] = (timestamp shr 24 and 0xFF).toByte()
        value[3] = (timestamp shr 16 and 0xFF).toByte()
        value[4] = (timestamp shr 8 and 0xFF).toByte()
        value[5] = (timestamp and 0xFF).toByte()

        // Set the version to 7 (UUID v7)
        value[6] = ((value[6].toInt() and 0x0F) or 0x70).toByte()

        // Set the variant to RFC 4122
        value[8] = ((value[8].toInt() and 0x3F) or 0x80).toByte()

        // Format the bytes as the canonical hex UUID representation
        val buffer = ByteBuffer.wrap(value)
        // ByteBuffer reads big-endian by default. The first long takes bytes 0-7 as the most
        // significant half, and the second takes bytes 8-15.
        return UUID(buffer.long, buffer.long).toString()
    }
}
