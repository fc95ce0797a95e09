/*
 * With no user saved in prefs, launching the dashboard must end with a LoginFragment among its
 * fragments. waitUntil fails the test after its ten-second default.
 */
package com.valnenor.android

import app.ui.LoginFragment
import com.valnenor.android.activity.DashboardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun launcherWithoutSavedUserShowsLogin() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { activity.supportFragmentManager.fragments.any { it is LoginFragment } }
    }
}
