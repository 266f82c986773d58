/*
 * Tests ViewFingerprint. Trees built the same way give equal fingerprints, and a meaningful
 * content description or tag changes the fingerprint. Descriptions and tags such as "Order 12345"
 * or "row-2024-a" leave it unchanged. getViewInfo reports the view's type, description, text and
 * visibility.
 */
package com.telrizo.sdk

import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.telrizo.sdk.auto.ViewFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewFingerprintTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A fresh tree: a layout, a panel and in it the button returned. */
    private fun button(description: String? = null, tag: Any? = null): Button {
        // Fixed ids and text make every call build an identical tree, apart from the description
        // and tag given.
        val button = Button(app).apply { id = 8; text = "Pay"; contentDescription = description; this.tag = tag }
        // The button sits in a panel inside a layout, so it has two ancestors.
        LinearLayout(app).addView(FrameLayout(app).apply { id = 7; addView(button) })
        return button
    }

    @Test
    fun sameTreeGivesTheSameFingerprintAndViewInfoDescribesTheView() {
        // Two separately built trees give the same fingerprint, so it does not depend on which
        // objects were created.
        assertEquals(ViewFingerprint.generate(button("Pay now")), ViewFingerprint.generate(button("Pay now")))
        assertNotEquals(ViewFingerprint.generate(button("Pay now")), ViewFingerprint.generate(button("Cancel")))

        val info = ViewFingerprint.getViewInfo(button("Pay now"))
        assertEquals("button", info["view_type"])
        assertEquals("Pay now", info["content_description"])
        assertEquals("Pay", info["text_preview"])
        assertEquals(true, info["is_visible"])
    }

    @Test
    fun generatedLookingDescriptionsAndTagsAreLeftOut() {
        // The baseline has neither a description nor a tag.
        val plain = ViewFingerprint.generate(button())
        assertEquals(plain, ViewFingerprint.generate(button(description = "Order 12345")))
        assertEquals(plain, ViewFingerprint.generate(button(tag = "row-2024-a")))
        // A tag like "checkout" does change the fingerprint, unlike the two above.
        assertNotEquals(plain, ViewFingerprint.generate(button(tag = "checkout")))
    }
}
