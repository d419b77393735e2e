package ru.calnovia.arcaniacart.core.utils

import kotlin.ranges.coerceAtMost

/**
 * A utility class for working with paginated data.
 *
 * This class provides functionality to calculate page-related information such as the start and end indices
 * of items on a given page and the total number of pages.
 *
 * @param size The total number of items in the collection.
 * @param pageSize The size of each page, i.e., the number of items per page.
 */
data class Paginated(val size: Int, val pageSize: Int) {

    /**
     * Returns the starting index of the items on a specific page.
     *
     * The index is calculated based on the current page and the page size.
     *
     * @param page The page for which the starting index is to be calculated.
     * @return The starting index of the items on the specified page.
     */
    fun getStartPage(page: Int): Int {
        // Pages are 1-based: page 3 with pageSize 10 and size 25 starts at 20. Clamping to size
        // makes a page past the end start at size, which gives an empty range.
        return ((page - 1) * pageSize).coerceAtMost(size)
    }

    /**
     * Returns the ending index of the items on a specific page.
     *
     * The index is calculated based on the current page and the page size.
     *
     * @param page The page for which the ending index is to be calculated.
     * @return The ending index of the items on the specified page.
     */
    fun getEndPage(page: Int): Int {
        // The end index is exclusive. Page 3 gives 30, clamped to 25, so the last page holds 5
        // items.
        return (page * pageSize).coerceAtMost(size)
    }

    /**
     * Returns the total number of pages based on the total number of items and the page size.
     *
     * The number of pages is calculated by dividing the total size by the page size and
     * rounding up to ensure that any remaining items are accounted for on the last page.
     *
     * @return The total number of pages.
     */
    fun getPagesCount(): Int {
        // Ceiling division: (25 + 10 - 1) / 10 = 3. A size of 0 gives 0 pages, and a pageSize of 0
        // throws ArithmeticException.
        return (size + pageSize - 1) / pageSize
    }
}
