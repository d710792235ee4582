/*
 * Decoded band details; missing tier, memberCount or trialExpiresAt take the defaults below.
 */
package com.norvetra.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class BandDetailDto(
    val id: String,
    val name: String,
    val tier: String = "free",
    val memberCount: Int = 1,
    val trialExpiresAt: Long? = null,
)
