package com.telrizo.sdk.network

import android.content.Context

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.utils.Logger
import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authentication Token Manager
 * Handles JWT token fetching and management with fallback to X-Client-ID
 */
class AuthManager(
    private val context: Context,
    private val config: TelrizoConfig
) {
    companion object {
        private const val TAG = "AuthManager"
        private const val PREFS_NAME = "telrizo_auth"
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_TOKEN_EXPIRY = "token_expiry"
        private const val KEY_CLIENT_ID = "stored_client_id"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var cachedToken: String? = null
    
    @Volatile
    private var tokenExpiry: Long = 0L
    
    @Volatile
    private var isInitialized: Boolean = false

    /**
     * Initialize authentication - fetch token if needed
     * Returns true if authentication is ready, false if using fallback
     */
    suspend fun initialize(): Boolean {
        try {
            // Check if we have a valid cached token
            if (isTokenValid()) {
                Logger.d(TAG, "Using existing valid token")
                isInitialized = true
                return true
            }

            // Try to fetch a new token
            val token = fetchToken()
            if (token != null) {
                isInitialized = true
                Logger.d(TAG, "Authentication initialized successfully")
                return true
            }

            Logger.w(TAG, "Authentication initialization failed, will use fallback headers")
            return false
            
        } catch (e: Exception) {
            Logger.e(TAG, "Authentication initialization error", e)
            // Exceptions give the same false result as a failed fetch, so callers fall back to
            // client-id headers.
            return false
        }
    }

    /**
     * Check whether a cached token exists and is not about to expire
     */
    private fun isTokenValid(): Boolean {
        // A token counts as valid only until 300000 ms (5 minutes) before its expiry, so one
        // expiring at 12:00:00 is treated as stale from 11:55:00. An expiry of 0 means no token
        // was ever stored.
        return cachedToken != null && tokenExpiry != 0L && System.currentTimeMillis() < tokenExpiry - 300000 // 5 min buffer
    }

    /**
     * Get a valid JWT token, refreshing if necessary
     */
    suspend fun getToken(): String? {
        // Inside the 5-minute buffer this fetches a new token even though the old one has not yet
        // expired.
        if (isTokenValid()) {
            return cachedToken
        }
        return fetchToken()
    }

    /**
     * Fetch a new JWT token from the server
     */
    private suspend fun fetchToken(): String? = withContext(Dispatchers.IO) {
        try {
            val requestBody = mapOf("client_id" to config.clientId)
            val json = gson.toJson(requestBody)
            
            val request = okhttp3.Request.Builder()
                .url("${config.apiEndpoint}/api/v1/auth/token")
                .post(json.toRequestBody(JSON_MEDIA_TYPE))
                .addHeader("Content-Type", "application/json")
                .build()

            Logger.d(TAG, "Fetching auth token for client_id: ${config.clientId}")
            
            // use closes the response, including on the early returns.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Logger.d(TAG, "Token response received")
                    
                    val tokenResponse = gson.fromJson(responseBody, TokenResponse::class.java)
                    // access_token/expires_in is checked first; token/expiresIn is used only when
                    // access_token is absent.
                    if (tokenResponse?.access_token != null) {
                        // The expiry is absolute wall-clock milliseconds. For example, expires_in
                        // = 3600 gives now + 3,600,000 ms, and a missing expires_in also defaults
                        // to 3600.
                        cachedToken = tokenResponse.access_token
                        // Set expiry based on expires_in (default 1 hour)
                        tokenExpiry = System.currentTimeMillis() + (tokenResponse.expires_in ?: 3600) * 1000
                        saveTokens()
                        Logger.d(TAG, "Auth token fetched successfully")
                        return@withContext cachedToken
                    } else if (tokenResponse?.token != null) {
                        // Fallback for different response format
                        cachedToken = tokenResponse.token
                        tokenExpiry = System.currentTimeMillis() + (tokenResponse.expiresIn ?: 3600) * 1000
                        saveTokens()
                        Logger.d(TAG, "Auth token fetched successfully (legacy format)")
                        return@withContext cachedToken
                    }
                } else {
                    // On failure the body is read only for this log line.
                    Logger.e(TAG, "Failed to fetch token: ${response.code} - ${response.body?.string()}")
                }
            }
            
            // Reached on a non-2xx status or on a body with neither token field. Callers treat
            // null as "use the X-Client-ID fallback".
            null
        } catch (e: Exception) {
            Logger.e(TAG, "Error fetching token", e)
            null
        }
    }

    /**
     * Save token to SharedPreferences
     */
    private fun saveTokens() {
        // apply writes asynchronously; the in-memory fields are already updated.
        prefs.edit()
            .putString(KEY_TOKEN, cachedToken)
            .putLong(KEY_TOKEN_EXPIRY, tokenExpiry)
            .putString(KEY_CLIENT_ID, config.clientId)
            .apply()
    }

    /**
     * Load token from SharedPreferences
     */
    private fun loadTokens() {
        val storedClientId = prefs.getString(KEY_CLIENT_ID, null)
        // A missing stored client id still loads the token. Only a mismatch discards it, so one
        // client never reuses another client's token.
        if (storedClientId != null && storedClientId != config.clientId) {
            // Different client ID, clear old token
            Logger.d(TAG, "Stored token is for different clientId, clearing")
            clearToken()
            return
        }
        
        cachedToken = prefs.getString(KEY_TOKEN, null)
        tokenExpiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0L)
    }

    /**
     * Clear cached token (for logout or re-auth)
     */
    fun clearToken() {
        cachedToken = null
        // Zero forces isTokenValid to return false until the next successful fetch.
        tokenExpiry = 0
        isInitialized = false
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_TOKEN_EXPIRY)
            .remove(KEY_CLIENT_ID)
            .apply()
    }

    /**
     * Get authorization header - returns Bearer token or X-Client-ID fallback
     */
    suspend fun getAuthHeaders(): Map<String, String> {
        val token = getToken()
        
        return if (token != null) {
            // Use JWT token
            mapOf("Authorization" to "Bearer $token")
        } else {
            // Fallback to X-Client-ID header
            Logger.d(TAG, "No token available, using X-Client-ID fallback")
            mapOf("X-Client-ID" to config.clientId)
        }
    }

    /**
     * Get the Bearer authorization header value, or null if no token is available
     */
    suspend fun getAuthHeader(): String? {
        val token = getToken()
        return if (token != null) {
            "Bearer $token"
        } else {
            null
        }
    }

    /**
     * Initialize tokens on creation (load from storage)
     */
    init {
        // This must stay below the prefs declaration: Kotlin runs property initializers and init
        // blocks in textual order, so prefs has to be assigned before loadTokens reads it.
        loadTokens()
    }
}
