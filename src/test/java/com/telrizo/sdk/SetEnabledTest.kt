/*
 * Checks that setEnabled(false) undoes what initialize set up and that setEnabled(true) restores
 * it. Disabling restores the previous default uncaught-exception handler and stops reporting
 * clicks and screens. Enabling replaces the handler again, reports clicks, and does not wire an
 * already wired button a second time.
 */
package com.telrizo.sdk

import android.os.Looper
import com.telrizo.sdk.core.Telrizo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetEnabledTest {
    @Test
    fun disablingStopsWhatInitializeBuiltAndEnablingRestartsIt() {
        // A known default handler lets the test see initialize replace it and disabling put it
        // back.
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val backend = Backend()
        backend.initialize()
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        // The screen is opened while enabled; idling the main looper runs the queued work that
        // wires its views.
        val wired = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        Telrizo.setEnabled(false)
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        wired.button.performClick()
        // A FormActivity opened and paused while disabled must produce no screen_ events, which is
        // checked at the end.
        Robolectric.buildActivity(FormActivity::class.java).setup().pause()
        backend.settle()
        assertTrue("button_click" !in backend.names())

        Telrizo.setEnabled(true)
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        // A layout pass re-scans the open screen; its views, wired once, report once.
        wired.root.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        // This click is made after re-enabling and must be reported.
        wired.button.performClick()
        backend.await("button_click")
        Robolectric.buildActivity(UserProfileActivity::class.java).setup()
        // The first screen_view came from the screen opened before disabling; this new
        // UserProfileActivity gives the second.
        backend.poll("a second screen_view") { backend.names().takeIf { names -> names.count { it == "screen_view" } == 2 } }
        backend.settle()
        // Exactly one button_click, so the layout re-scan did not attach a second listener to the
        // button.
        assertEquals(1, backend.names().count { it == "button_click" })
        assertTrue(backend.events().none { it.first["event"].asString.startsWith("screen_") && it.first["properties"].asJsonObject["activity_class"].asString == FormActivity::class.java.name })
    }
}
