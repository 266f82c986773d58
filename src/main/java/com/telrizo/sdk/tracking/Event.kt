package com.telrizo.sdk.tracking

/**
 * Represents a single event
 */
data class Event(
    val id: String,
    val name: String,
    val type: String,
    val timestamp: Long,
    val sessionId: String,
    val userId: String,
    val properties: Map<String, Any?>,
    val context: Map<String, Any>
)
