/*
 * Boots the app and reaches two Expo modules by name through the host, calling a function on one
 * and reading a constant on the other.
 */
package org.dorrenia.rn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun reachesModulesByNameThroughTheHost() {
    AppStart.launch()
    assertEquals(true, AppStart.module("DorreniaLiquidGlass").call("isAvailable"))
    assertEquals(1, AppStart.module("DorreniaAppUpdates").constants["betaDownloadProtocol"])
  }
}
