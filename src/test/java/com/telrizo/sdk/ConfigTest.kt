/*
 * Checks TelrizoConfig.Builder and TelrizoConfig.minimal on the plain JVM, without Robolectric.
 * Options are carried over, repeated values collapse into sets, and the endpoint's trailing slash
 * is dropped. Numeric settings are clamped to fixed ranges, and a blank project key throws
 * IllegalArgumentException.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.TelrizoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigTest {
    @Test
    fun builderSetsOptionsAndMinimalUsesDefaults() {
        val config = TelrizoConfig.Builder("key").clientId("client").apiEndpoint("http://localhost:8787/")
            .enableScreenshotOnCrash(false).excludeActivities("A", "A").excludeViewIds(1).maskViewIds(2, 3).build()
        assertEquals("client", config.clientId)
        // The trailing slash given to apiEndpoint is removed.
        assertEquals("http://localhost:8787", config.apiEndpoint)
        assertEquals(false, config.enableScreenshotOnCrash)
        // excludeActivities("A", "A") yields a set of one.
        assertEquals(setOf("A"), config.excludedActivities)
        assertEquals(setOf(2, 3), config.maskViewIds)

        val minimal = TelrizoConfig.minimal("key")
        // minimal uses the project key as the client id.
        assertEquals("key", minimal.clientId)
        assertEquals("30 20 30000 1000", "${minimal.sessionTimeoutMinutes} ${minimal.eventBatchSize} ${minimal.eventFlushIntervalMs} ${minimal.maxEventsInQueue}")
        assertEquals(true, minimal.enableAutoTracking && minimal.enableErrorTracking && minimal.enableNetworkTracking)
    }

    @Test
    fun numericValuesAreClampedAtBothEnds() {
        val low = TelrizoConfig.Builder("key").sessionTimeoutMinutes(0).eventBatchSize(0).eventFlushIntervalMs(1_000)
            .maxEventsInQueue(50).sampleRate(-0.5f).errorSampleRate(-0.5f).build()
        // Lower bounds are a 1 minute timeout, batch 1, a 5000 ms flush interval, a queue of 100
        // events and both rates 0.0. For example, 1_000 ms rises to 5000.
        assertEquals("1 1 5000 100 0.0 0.0", "${low.sessionTimeoutMinutes} ${low.eventBatchSize} ${low.eventFlushIntervalMs} ${low.maxEventsInQueue} ${low.sampleRate} ${low.errorSampleRate}")
        val high = TelrizoConfig.Builder("key").sessionTimeoutMinutes(2000).eventBatchSize(500).eventFlushIntervalMs(600_000)
            .maxEventsInQueue(50_000).sampleRate(1.5f).errorSampleRate(1.5f).build()
        // Upper bounds are 1440 minutes, batch 100, 300000 ms, 10000 events and rates of 1.0.
        assertEquals("1440 100 300000 10000 1.0 1.0", "${high.sessionTimeoutMinutes} ${high.eventBatchSize} ${high.eventFlushIntervalMs} ${high.maxEventsInQueue} ${high.sampleRate} ${high.errorSampleRate}")
    }

    @Test
    fun blankProjectKeyIsRejected() {
        // A whitespace-only key counts as blank.
        assertThrows(IllegalArgumentException::class.java) { TelrizoConfig.Builder("  ").build() }
        assertThrows(IllegalArgumentException::class.java) { TelrizoConfig.minimal("") }
    }
}
