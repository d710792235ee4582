/*
 * Decoded band entry; missing type, tier, role or dates take defaults, with joinedAt null but
 * createdAt zero.
 */
package com.norvetra.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class BandDto(
    val id: String,
    val name: String,
    val type: String = "band",
    val tier: String = "free",
    val role: String = "member",
    val joinedAt: Long? = null,
    val createdAt: Long = 0,
)
