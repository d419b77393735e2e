/*
 * Serializable API connection settings made of a url, a key and a numeric server id; Default gives
 * a fixed instance with serverId 0.
 */
package ru.calnovia.arcaniacart.configs

import kotlinx.serialization.Serializable

@Serializable
data class ApiConfig(
    val url: String,
    val key: String,
    val serverId: Int,
){

    companion object{
        val Default = ApiConfig(
            url = "https://panel.example/api",
            key = "REPLACE_THIS",
            serverId = 0,
        )
    }
}
