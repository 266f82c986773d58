/*
 * Checks DeviceInfo's device, screen and app maps against the Robolectric host. It also checks
 * that the installation id survives UserManager.reset().
 */
package com.telrizo.sdk

import com.telrizo.sdk.tracking.UserManager
import com.telrizo.sdk.utils.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceAppAndScreenInfoDescribeTheHost() {
        val device = DeviceInfo.getDeviceInfo(app)
        assertEquals("Android", device["os"])
        // This value holds only when Robolectric runs at SDK level 35.
        assertEquals(35, device["sdk_int"])
        assertEquals(false, device["is_tablet"])
        assertEquals(DeviceInfo.getScreenInfo(app), device["screen"])
        assertEquals(app.resources.displayMetrics.widthPixels, DeviceInfo.getScreenInfo(app)["width"])

        val appInfo = DeviceInfo.getAppInfo(app)
        assertEquals(app.packageName, appInfo["package_name"])
        assertFalse(appInfo.containsKey("error"))
    }

    @Test
    fun installationIdIsStableAndOutlivesAUserReset() {
        val id = DeviceInfo.getInstallationId(app)
        // Getting the same id after reset shows that the installation id is kept apart from the
        // user data that reset clears.
        UserManager(app).reset()
        assertEquals(id, DeviceInfo.getInstallationId(app))
    }
}
