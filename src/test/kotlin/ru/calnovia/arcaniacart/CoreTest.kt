package ru.calnovia.arcaniacart

import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.calnovia.arcaniacart.configs.OtherConfig
import ru.calnovia.arcaniacart.core.config.codec.impl.JsonConfigCodec
import ru.calnovia.arcaniacart.core.config.impl.ConfigServiceImpl
import ru.calnovia.arcaniacart.core.config.impl.createConfigService
import ru.calnovia.arcaniacart.core.config.loader.impl.FileResourceLoader
import ru.calnovia.arcaniacart.core.extensions.asyncMap
import ru.calnovia.arcaniacart.core.extensions.emptyConcurrentMap
import ru.calnovia.arcaniacart.core.extensions.toConcurrentHashMap
import ru.calnovia.arcaniacart.core.utils.Paginated
import ru.calnovia.arcaniacart.core.utils.Uuid
import ru.calnovia.arcaniacart.services.orders.impl.OrdersServiceMock
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto
import ru.calnovia.arcaniacart.socket.events.enums.LockOrderStatus
import ru.calnovia.arcaniacart.events.orders.publishers.OrdersEventsPublisher

/** Job 12, the core helpers offered to callers, and the rules of Paginated and ConfigServiceImpl. */
class CoreTest {
    /**
     * Builds a minimal order titled "T" plus its total, with count 1 and one command. It has no
     * server id, independentTotal equal to total, is neither locked nor auto-granted, and needs no
     * free slots.
     */
    private fun cropped(username: String, total: Int) = CroppedOrderDto("T$total", username, 1, listOf("c"), null, total, false, false, 0)

    @Test
    fun `core helpers work for their callers`() = runBlocking {
        val first = Uuid.v7()
        // The pause puts the second UUID in a later millisecond; v7 keeps Unix milliseconds in its
        // leading bits, so the later string sorts after the earlier one.
        Thread.sleep(2)
        val second = Uuid.v7()
        assertEquals(7, UUID.fromString(first).version())
        assertEquals(2, UUID.fromString(first).variant())
        assertTrue(first < second)

        // Delays of 60, 40 and 20 ms make the elements finish in reverse, so equality with the
        // input shows that results keep the input's order, not the finishing order.
        assertEquals(listOf(3, 2, 1), listOf(3, 2, 1).asyncMap { delay(it * 20L); it })
        assertEquals(mapOf(1 to "a"), mapOf(1 to "a").toConcurrentHashMap())
        assertTrue(emptyConcurrentMap<Int, String>().isEmpty())

        val file = Files.createTempDirectory("config").resolve("other.json")
        // Saving with one service and loading with a fresh one makes the value come from the file
        // rather than from memory.
        createConfigService(FileResourceLoader(file), JsonConfigCodec(), OtherConfig.Default).save(OtherConfig(OtherConfig.Pages(3)))
        assertEquals(3, createConfigService(FileResourceLoader(file), JsonConfigCodec(), OtherConfig.Default).load().pages.size)

        val published = mutableListOf<OrderDto>()
        val mock = OrdersServiceMock(object : OrdersEventsPublisher {
            override suspend fun publishNewOrder(order: OrderDto) { published += order }
        })
        mock.addOrder(cropped("Tom", 10))
        mock.addOrder(cropped("tom", 15))
        // The mock numbers orders from 1 in the order they are added and publishes each one.
        assertEquals(listOf(1, 2), published.map { it.id })
        assertEquals(LockOrderStatus.SUCCESS, mock.lockOrder(1).get())
        assertEquals(LockOrderStatus.ALREADY_LOCKED, mock.lockOrder(1).get())
        assertTrue(mock.realizeOrder(1))
        // Realizing order 1 leaves only tom's total-15 order. Finding it as "TOM" and "Tom" shows
        // that usernames match without regard to case.
        assertEquals(listOf(1, 15), listOf(mock.getUserOrdersCount("TOM"), mock.getUserOrdersTotal("Tom")))
    }

    @Test
    fun `paginated pages are 1-based with an exclusive, clamped end`() {
        // 25 items at 10 per page gives ceil(25 / 10) = 3 pages. Page 3 starts at 20 and its end
        // is clamped to 25; page 4 lies past the data, so it starts and ends at 25 and is empty.
        val paginated = Paginated(25, 10)
        assertEquals(3, paginated.getPagesCount())
        assertEquals(listOf(0, 10), listOf(paginated.getStartPage(1), paginated.getEndPage(1)))
        assertEquals(listOf(20, 25), listOf(paginated.getStartPage(3), paginated.getEndPage(3)))
        assertEquals(listOf(25, 25), listOf(paginated.getStartPage(4), paginated.getEndPage(4)))
        // No items give no pages, and an exact multiple adds no empty trailing page.
        assertEquals(0, Paginated(0, 10).getPagesCount())
        assertEquals(1, Paginated(10, 10).getPagesCount())
    }

    @Test
    fun `config service writes the default for a missing file, reads a present one and refuses a broken one`() = runBlocking {
        // The file lies in a directory that does not exist yet, so the first load has to create it
        // to write the default.
        val file = Files.createTempDirectory("config").resolve("ArcaniaCart/other.json")
        val service = ConfigServiceImpl(FileResourceLoader(file), JsonConfigCodec(), OtherConfig.serializer(), OtherConfig.Default)
        assertEquals(OtherConfig.Default, service.load())
        assertTrue(file.toFile().readText().contains("\"size\": 10"))
        file.toFile().writeText("""{"pages":{"size":4}}""")
        assertEquals(4, service.load().pages.size)
        // The test expects a pages object without size to fail decoding; load then throws, while
        // get keeps the last value that loaded, with size 4.
        file.toFile().writeText("""{"pages":{}}""")
        assertThrows(Exception::class.java) { runBlocking { service.load() } }
        assertEquals(4, service.get().pages.size)
    }
}
