/*
 * Crashes a background thread after opening FormActivity with its input masked. It then checks
 * that the SDK sent one critical crash report with a JPEG screenshot. It also checks that the SDK
 * passed the same throwable to the handler installed before it. NATIVE graphics mode makes views
 * really draw into the screenshot. The mask is judged by finding the input's area one flat colour
 * while the checkbox's area is not.
 */
package com.telrizo.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashReportTest {
    @Test
    fun crashSendsReportWithMaskedScreenshotThenRunsPreviousHandler() {
        val previous = CopyOnWriteArrayList<Throwable>()
        // Set before initialize, so this is the handler the SDK receives as the previous one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        val backend = Backend()
        backend.initialize { maskViewIds(FormActivity.INPUT_ID) }
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val crash = IllegalStateException("boom")
        thread { throw crash }.join()

        // The previous handler got exactly this throwable, once.
        assertEquals(listOf(crash), previous)
        val report = backend.calls(Backend.ERRORS_PATH).single().json
        assertTrue(report["is_crash"].asBoolean)
        assertEquals("critical", report["severity"].asString)
        // The screenshot is a data URI, so only the part after "base64," is decoded.
        val jpeg = Base64.decode(report["screenshot"].asString.substringAfter("base64,"), Base64.DEFAULT)
        val shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertTrue(isSolid(shot, activity.input))
        assertTrue(!isSolid(shot, activity.checkBox))
    }

    /** Whether the view's area (less a small JPEG edge margin) is one colour. */
    private fun isSolid(shot: Bitmap, view: View): Boolean {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Pixels are read 4 px in from each edge, where JPEG blocks blur into neighbouring areas.
        val first = shot.getPixel(at[0] + 4, at[1] + 4)
        for (x in at[0] + 4 until at[0] + view.width - 4) for (y in at[1] + 4 until at[1] + view.height - 4) {
            val p = shot.getPixel(x, y)
            // Compares the red, green and blue bytes. A difference above 24 in any channel counts
            // as a second colour; for example, 0x80 against 0x99 differs by 25.
            if (listOf(16, 8, 0).any { s -> Math.abs((p shr s and 0xFF) - (first shr s and 0xFF)) > 24 }) return false
        }
        return true
    }
}
