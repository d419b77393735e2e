/*
 * Serializable settings holding a page size; Default supplies the fallback values.
 */
package ru.calnovia.arcaniacart.configs

import kotlinx.serialization.Serializable

@Serializable
data class OtherConfig(
    val pages: Pages
) {
    companion object {
        /**
         * Default sets pages.size to 10.
         */
        val Default: OtherConfig = OtherConfig(
            pages = Pages(
                size = 10
            )
        )
    }

    @Serializable
    data class Pages(val size: Int)
}
