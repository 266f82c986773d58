/*
 * Runs automatic tracking end to end in Robolectric. Screen views, clicks, focus changes, spinner
 * selections and views added later are each awaited as events at the Backend mock. The app's own
 * listeners are checked to still fire. Exclusions are set before any activity opens:
 * ExcludedActivity by name, and the view with FormActivity.PANEL_ID, whose checkbox must then send
 * no event.
 */
package com.telrizo.sdk

import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoTrackingTest {
    @Test
    fun screensAndViewInteractionsAreTrackedExceptExcludedOnes() {
        val backend = Backend()
        backend.initialize { excludeActivities("ExcludedActivity").excludeViewIds(FormActivity.PANEL_ID) }
        // This activity is opened and paused before the tracked screen. The single screen_view
        // counted at the end shows that it produced none.
        Robolectric.buildActivity(ExcludedActivity::class.java).setup().pause()
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        // Runs posted main-looper work so view wiring and the screen_view are done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = backend.await("screen_view")["properties"].asJsonObject
        assertEquals("user_profile", screen["screen_name"].asString)
        assertEquals(UserProfileActivity::class.java.name, screen["activity_class"].asString)

        activity.button.performClick()
        // A count of 1 shows that the SDK's wiring kept the app's own click listener.
        assertEquals(1, activity.appClicks)
        val click = backend.await("button_click")["properties"].asJsonObject
        // The fingerprint is eight lowercase hex digits.
        assertTrue(click["fingerprint"].asString.matches(Regex("[0-9a-f]{8}")))
        assertEquals("button", click["view_type"].asString)
        assertEquals("Send", click["text_preview"].asString)

        activity.input.requestFocus()
        activity.input.clearFocus()
        backend.await("input_focus")
        backend.await("input_blur")

        activity.spinner.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for the event with position 2, skipping any dropdown_change that carries another
        // position.
        val dropdown = backend.await("dropdown_change") { it["properties"].asJsonObject["selected_position"].asInt == 2 }
        assertEquals("Large", dropdown["properties"].asJsonObject["selected_item"].asString)
        assertEquals("spinner", dropdown["properties"].asJsonObject["view_type"].asString)

        // The app's own focus, selection and slider listeners still run.
        activity.seekBar.progress = 30
        assertTrue(activity.appCalls.containsAll(listOf("focus:true", "focus:false", "selected:2", "progress:30")))

        // A view added after the screen opened is wired on the next layout.
        val later = Button(activity).apply { contentDescription = "Added later" }
        activity.root.addView(later)
        // Advances the main looper 400 ms so the next layout pass wires the new view. Its event
        // name comes from its content description, "Added later".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        later.performClick()
        backend.await("added_later_click")

        // The checkbox sits inside the excluded panel.
        activity.checkBox.performClick()
        // Flushes for a while, so that any late checkbox event would have arrived before the test
        // asserts that none did.
        backend.settle()
        assertTrue(backend.names().none { it.startsWith("checkbox") })
        assertEquals(1, backend.names().count { it == "screen_view" })
    }
}
