package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetEnabledTest {
    @Test
    fun disablingStopsWhatInitializeBuiltAndEnablingRestartsIt() {
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val backend = Backend()
        backend.initialize()
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())

        Telrizo.setEnabled(false)
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        Robolectric.buildActivity(FormActivity::class.java).setup().pause()

        Telrizo.setEnabled(true)
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        Robolectric.buildActivity(UserProfileActivity::class.java).setup()
        backend.await("screen_view") { it["properties"].asJsonObject["screen_name"].asString == "user_profile" }
        backend.settle()
        assertTrue(backend.events().none { it.first["event"].asString.startsWith("screen_") && it.first["properties"].asJsonObject["activity_class"].asString == FormActivity::class.java.name })
    }
}
