/*
 * Models a token reply in two shapes: snake_case OAuth fields, or the flat token, expiresIn and
 * success fields.
 */
package com.telrizo.sdk.network

/**
 * Every field is nullable with a default, so either shape fits; both expiry fields default to
 * 3600.
 */
internal data class TokenResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val expires_in: Long? = 3600,
    val token_type: String? = "Bearer",
    // Flat format
    val token: String? = null,
    val expiresIn: Long? = 3600,
    val success: Boolean? = true
)
