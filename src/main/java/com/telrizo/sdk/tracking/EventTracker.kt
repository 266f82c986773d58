/*
 * Turns tracking calls into Event records and hands each one to the event queue. The track,
 * trackScreen and trackAuto paths first pass a random sampling check, then merge their extra
 * properties. createEvent then stamps each event with a random UUID, the current time, the session
 * id and the effective user id. It also attaches a context map read from SessionManager and
 * UserManager at that moment. No state is kept between calls apart from the injected
 * collaborators.
 */
package com.telrizo.sdk.tracking

import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.network.EventQueue
import com.telrizo.sdk.utils.Logger
import java.util.UUID
import kotlin.random.Random

/**
 * Handles event tracking logic
 */
internal class EventTracker(
    private val config: TelrizoConfig,
    private val eventQueue: EventQueue,
    private val sessionManager: SessionManager,
    private val userManager: UserManager
) {

    companion object {
        private const val TAG = "EventTracker"
    }

    /**
     * Track a manual event
     */
    suspend fun track(eventName: String, properties: Map<String, Any?> = emptyMap()) {
        // Sampling is decided separately for every call, so a dropped event leaves only a verbose
        // log line.
        if (!shouldSample()) {
            Logger.v(TAG, "Event '$eventName' dropped by sampling")
            return
        }

        val event = createEvent(
            name = eventName,
            type = "track",
            properties = properties
        )
        eventQueue.enqueue(event)
        Logger.d(TAG, "Tracked event: $eventName")
    }

    /**
     * Track a screen view
     */
    suspend fun trackScreen(screenName: String, properties: Map<String, Any?> = emptyMap()) {
        if (!shouldSample()) {
            Logger.v(TAG, "Screen '$screenName' dropped by sampling")
            return
        }

        // The caller's map is copied, so it is never modified. A caller-supplied "screen_name" key
        // is overwritten by screenName.
        val screenProperties = properties.toMutableMap().apply {
            put("screen_name", screenName)
        }

        val event = createEvent(
            name = "screen_view",
            type = "screen",
            properties = screenProperties
        )
        eventQueue.enqueue(event)
        Logger.d(TAG, "Tracked screen: $screenName")
    }

    /**
     * Track an automatic event
     */
    suspend fun trackAuto(
        eventName: String,
        fingerprint: String,
        viewInfo: Map<String, Any?>,
        properties: Map<String, Any?> = emptyMap()
    ) {
        if (!shouldSample()) {
            return
        }

        // viewInfo is added last, so its keys override "fingerprint", "auto_tracked" and any
        // caller property with the same name.
        val autoProperties = properties.toMutableMap().apply {
            put("fingerprint", fingerprint)
            put("auto_tracked", true)
            putAll(viewInfo)
        }

        val event = createEvent(
            name = eventName,
            type = "auto",
            properties = autoProperties
        )
        eventQueue.enqueue(event)
        // Only the first 8 characters of the fingerprint are logged; a shorter fingerprint is
        // logged whole.
        Logger.v(TAG, "Auto-tracked: $eventName (fp: ${fingerprint.take(8)}...)")
    }

    /**
     * Track an internal SDK event
     */
    suspend fun trackInternal(eventName: String, properties: Map<String, Any?> = emptyMap()) {
        // There is no sampling check here, so internal events are enqueued whatever sampleRate is.
        val event = createEvent(
            name = eventName,
            type = "internal",
            properties = properties
        )
        eventQueue.enqueue(event)
        Logger.v(TAG, "Internal event: $eventName")
    }

    private fun createEvent(
        name: String,
        type: String,
        properties: Map<String, Any?>
    ): Event {
        return Event(
            id = UUID.randomUUID().toString(),
            name = name,
            type = type,
            timestamp = System.currentTimeMillis(),
            sessionId = sessionManager.sessionId,
            userId = userManager.getEffectiveUserId(),
            properties = properties,
            context = buildEventContext()
        )
    }

    /**
     * The "userTraits" key is left out entirely when there are no traits, rather than sent as an
     * empty map.
     */
    private fun buildEventContext(): Map<String, Any> {
        return buildMap {
            put("sessionId", sessionManager.sessionId)
            put("sessionDurationMs", sessionManager.getSessionDuration())
            put("isIdentified", userManager.isIdentified())

            // Add user traits if available
            val traits = userManager.getTraits()
            if (traits.isNotEmpty()) {
                put("userTraits", traits)
            }
        }
    }

    /**
     * With sampleRate 0.25, nextFloat returns a value in [0, 1), so roughly one call in four is
     * kept. Rates at or above 1 and at or below 0 return without drawing a random number.
     */
    private fun shouldSample(): Boolean {
        if (config.sampleRate >= 1.0f) return true
        if (config.sampleRate <= 0.0f) return false
        return Random.nextFloat() < config.sampleRate
    }
}
