/*
 * Moshi-generated adapter parses the authentication reply; each absent section becomes null.
 */
package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthResponse(
    val user_info: UserInfo? = null,
    val server_info: ServerInfo? = null
)
