package com.renvetor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// The start: runs the app as a phone's launcher does, Robolectric being the device, and prints its log.
// Run it with: mvn -q test -Dtest=LaunchApp (the default test run leaves it out).
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        launchApp()
        waitFor { ShadowToast.getLatestToast() != null }
    }
}
