/*
 * Checks that ids compiled into R resolve to the expected entries in the built resource table, for
 * a string, two fonts and the splash theme. The test runs on a plain Application, so none of the
 * app's own start-up code runs.
 */
package com.norvetra

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {
    @Test fun committedIdsResolveInTheBuiltResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        assertEquals("NorveTra", res.getString(R.string.app_name))
        assertEquals("syne", res.getResourceEntryName(R.font.syne))
        assertEquals("font", res.getResourceTypeName(R.font.dm_mono_medium))
        assertEquals("Theme.NorveTra.Splash", res.getResourceEntryName(R.style.Theme_NorveTra_Splash))
    }
}
