/*
 * Sends SDK events, errors and view structures to a backend as JSON POST requests and fetches
 * remote config with a GET. Each public method adds project_key (and, for view structures,
 * platform) to its payload, then hands off to the private post or get. Those build the URL from
 * config.apiEndpoint, attach SDK version, project key and any auth headers, and run a blocking
 * OkHttp call on Dispatchers.IO. Every outcome becomes a NetworkResult, and fetchConfig and
 * sendViewStructure reduce any failure to null. One OkHttpClient and one Gson instance are shared
 * by all calls.
 */
package com.telrizo.sdk.network

import com.telrizo.sdk.BuildConfig
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.utils.Logger
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Network client for Telrizo SDK
 */
class NetworkClient(
    private val config: TelrizoConfig,
    private val authManager: AuthManager? = null
) {
    companion object {
        private const val TAG = "NetworkClient"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
    
    private val gson = Gson()
    
    /**
     * Built once per NetworkClient with 30-second connect, read and write timeouts;
     * retryOnConnectionFailure lets OkHttp itself retry some connection failures before an
     * IOException reaches post or get.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .apply {
            // The interceptor is added only when debug logging is on; at BODY level it passes
            // every header and body line to Logger.d under the tag HTTP.
            if (config.enableDebugLogging) {
                addInterceptor(HttpLoggingInterceptor { message ->
                    Logger.d("HTTP", message)
                }.apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
        }
        .build()
    
    /**
     * Send events to the backend
     */
    suspend fun sendEvents(events: List<Map<String, Any>>): NetworkResult {
        // Events are nested under the events key, giving a body shaped like
        // {"events":[...],"project_key":...}.
        return post("/api/v1/events", mapOf(
            "events" to events,
            "project_key" to config.projectKey
        ))
    }
    
    /**
     * Send error data to the backend
     */
    suspend fun sendError(errorData: Map<String, Any?>): NetworkResult {
        // toMutableMap builds a new map, so the caller's map is left as it is; a caller-supplied
        // project_key is overwritten.
        val payload = errorData.toMutableMap()
        payload["project_key"] = config.projectKey
        return post("/api/v1/errors", payload)
    }
    
    /**
     * Fetch remote config from the backend
     */
    suspend fun fetchConfig(): Map<String, Any>? {
        val result = get("/api/v1/config?project_key=${config.projectKey}")
        return if (result is NetworkResult.Success) {
            try {
                // Gson turns a JSON object into a map whose numbers come back as Double. An empty
                // body makes fromJson return null, so the result is null; a JSON array throws and
                // is caught below.
                gson.fromJson(result.body, Map::class.java) as? Map<String, Any>
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to parse config response", e)
                null
            }
        } else null
    }
    
    /**
     * Send view structure to the backend and return the view config it answers with
     */
    suspend fun sendViewStructure(structure: Map<String, Any>): Map<String, Any>? {
        val payload = structure.toMutableMap()
        payload["project_key"] = config.projectKey
        // Set after the caller's entries, so these fixed values replace any same-named keys in
        // structure.
        payload["platform"] = "android"
        
        val result = post("/api/v1/dom-config", payload)
        return if (result is NetworkResult.Success) {
            try {
                gson.fromJson(result.body, Map::class.java) as? Map<String, Any>
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to parse view config response", e)
                null
            }
        } else null
    }
    
    // ============ Private Methods ============
    
    private suspend fun post(path: String, body: Any): NetworkResult = withContext(Dispatchers.IO) {
        // Every failure, including building the URL or serialising the body, is turned into a
        // NetworkResult.Error instead of escaping to the caller.
        try {
            val json = gson.toJson(body)
            val requestBody = json.toRequestBody(JSON_MEDIA_TYPE)
            
            // Auth headers are read again on each request, so a change in AuthManager applies to
            // the next call; with no manager, no extra headers are added.
            val headers = authManager?.getAuthHeaders() ?: emptyMap()
            
            val requestBuilder = Request.Builder()
                .url("${config.apiEndpoint}$path")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-SDK-Version", "android-${BuildConfig.SDK_VERSION}")
                .addHeader("X-Project-Key", config.projectKey)
            
            // Add auth headers
            headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
            
            val request = requestBuilder.build()
            
            // Logs at most the first 200 characters of the JSON and always appends an ellipsis,
            // even for shorter bodies.
            Logger.v(TAG, "POST $path: ${json.take(200)}...")
            
            // execute blocks the IO thread until the response arrives; use closes the response
            // once the body has been read as a string.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                
                if (response.isSuccessful) {
                    Logger.d(TAG, "POST $path: ${response.code}")
                    NetworkResult.Success(response.code, responseBody ?: "")
                } else {
                    Logger.w(TAG, "POST $path failed: ${response.code} - $responseBody")
                    // Only 5xx and 429 are marked retryable, so 503 gives true and 400 or 404 give
                    // false.
                    NetworkResult.Error(
                        code = response.code,
                        message = responseBody ?: "Unknown error",
                        retryable = response.code in 500..599 || response.code == 429
                    )
                }
            }
        } catch (e: IOException) {
            Logger.e(TAG, "POST $path network error", e)
            // Timeouts and connection failures arrive as IOException, are given code -1 and are
            // retryable.
            NetworkResult.Error(-1, e.message ?: "Network error", retryable = true)
        } catch (e: Exception) {
            Logger.e(TAG, "POST $path error", e)
            // Other exceptions, such as an invalid endpoint URL rejected by Request.Builder, are
            // given code -1 and are not retryable.
            NetworkResult.Error(-1, e.message ?: "Unknown error", retryable = false)
        }
    }
    
    /**
     * Same flow as post, but with no body and no Content-Type header.
     */
    private suspend fun get(path: String): NetworkResult = withContext(Dispatchers.IO) {
        try {
            val headers = authManager?.getAuthHeaders() ?: emptyMap()
            
            val requestBuilder = Request.Builder()
                .url("${config.apiEndpoint}$path")
                .get()
                .addHeader("X-SDK-Version", "android-${BuildConfig.SDK_VERSION}")
                .addHeader("X-Project-Key", config.projectKey)
            
            // Add auth headers
            headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
            
            val request = requestBuilder.build()
            
            Logger.v(TAG, "GET $path")
            
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                
                if (response.isSuccessful) {
                    Logger.d(TAG, "GET $path: ${response.code}")
                    NetworkResult.Success(response.code, responseBody ?: "")
                } else {
                    Logger.w(TAG, "GET $path failed: ${response.code}")
                    // Unlike post, only 500 to 599 count as retryable here, so a 429 response
                    // gives retryable false.
                    NetworkResult.Error(
                        code = response.code,
                        message = responseBody ?: "Unknown error",
                        retryable = response.code in 500..599
                    )
                }
            }
        } catch (e: IOException) {
            Logger.e(TAG, "GET $path network error", e)
            NetworkResult.Error(-1, e.message ?: "Network error", retryable = true)
        } catch (e: Exception) {
            Logger.e(TAG, "GET $path error", e)
            NetworkResult.Error(-1, e.message ?: "Unknown error", retryable = false)
        }
    }
}
