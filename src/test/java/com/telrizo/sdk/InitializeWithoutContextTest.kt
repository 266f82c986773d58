/*
 * Calling Telrizo.initialize directly with a minimal config, without the setup that
 * Backend.initialize does, must leave the SDK uninitialized with no session id.
 */
package com.telrizo.sdk

import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.core.TelrizoConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeWithoutContextTest {
    @Test
    fun initializeWithoutTheProviderLeavesTheSdkUninitialized() {
        Telrizo.initialize(TelrizoConfig.minimal("test-key"))
        assertFalse(Telrizo.initialized)
        assertNull(Telrizo.getSessionId())
    }
}
