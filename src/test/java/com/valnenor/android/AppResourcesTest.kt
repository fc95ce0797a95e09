package com.valnenor.android

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun appNameResolvesThroughR() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Valnenor", context.getString(R.string.app_name))
    }
}
