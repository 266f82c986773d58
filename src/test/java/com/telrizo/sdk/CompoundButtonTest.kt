/*
 * Checks that ViewFingerprint types a CheckBox as "checkbox" rather than "button". It also checks
 * that clicking the checkbox sends a checkbox_change event carrying that type and the new checked
 * state.
 */
package com.telrizo.sdk

import android.os.Looper
import com.telrizo.sdk.auto.ViewFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompoundButtonTest {
    @Test
    fun checkboxIsTypedAndReportedAsCheckboxNotButton() {
        val backend = Backend()
        backend.initialize()
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("checkbox", ViewFingerprint.getViewInfo(activity.checkBox)["view_type"])
        assertEquals("button", ViewFingerprint.getViewInfo(activity.button)["view_type"])

        activity.checkBox.performClick()
        val change = backend.await("checkbox_change")
        val props = change["properties"].asJsonObject
        assertEquals("checkbox", props["view_type"].asString)
        // After one click, the reported state is checked.
        assertTrue(props["is_checked"].asBoolean)
    }
}
