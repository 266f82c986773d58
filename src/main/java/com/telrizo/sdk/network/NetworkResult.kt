package com.telrizo.sdk.network

/**
 * Sealed class representing the result of a network request.
 */
sealed class NetworkResult {
    data class Success(
        val code: Int,
        val body: String
    ) : NetworkResult()

    /**
     * An error carries a status code plus a flag telling callers whether retrying fits.
     */
    data class Error(
        val code: Int,
        val message: String,
        val retryable: Boolean
    ) : NetworkResult()
}
