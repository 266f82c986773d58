/*
 * Checks screen_load and screen_engagement events with auto tracking off and ExcludedActivity
 * excluded by class name. UserProfileActivity is created once and paused twice. Exactly one load
 * event and two engagement events are therefore expected, all for that class.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngagementPerformanceTest {
    @Test
    fun screenLoadIsMeasuredOnceAndEngagementPerVisitExceptForExcludedScreens() {
        val backend = Backend()
        backend.initialize { enableAutoTracking(false).excludeActivities(ExcludedActivity::class.java.name) }
        Robolectric.buildActivity(ExcludedActivity::class.java).setup().pause()
        val screen = Robolectric.buildActivity(UserProfileActivity::class.java).setup()
        // Makes the first visit last at least 100 ms, which the longest engagement duration must
        // then reach.
        Thread.sleep(100)
        // Pause, resume, pause ends two visits, but only the first resume follows creation.
        screen.pause().resume().pause()
        // A marker, awaited along with one engagement event and followed by a settle, gives the
        // launched tracking coroutines time to deliver.
        Telrizo.track("marker")
        backend.await("marker")
        backend.await("screen_engagement")
        backend.settle()

        val measured = backend.events().map { it.first }.filter { it["event"].asString.startsWith("screen_") }
        assertEquals(listOf("screen_engagement", "screen_engagement", "screen_load"), measured.map { it["event"].asString }.sorted())
        assertTrue(measured.all { it["properties"].asJsonObject["activity_class"].asString == UserProfileActivity::class.java.name })
        val firstVisit = measured.filter { it["event"].asString == "screen_engagement" }.maxOf { it["properties"].asJsonObject["duration_ms"].asLong }
        assertTrue(firstVisit >= 100)
    }
}
