package org.evvato.sync.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @Test
    fun idsWithSlashOrQueryStayInOnePathSegment() {
        assertEquals("dialog/a%2Fb%3Fc%3D1", Routes.dialog("a/b?c=1"))
        assertEquals("group_info/g%2F1", Routes.groupInfo("g/1"))
        assertEquals("contact_edit/x%3F", Routes.contactEdit("x?"))
    }

    @Test
    fun compassTakesQueryOnlyWithBothCoordinates() {
        assertEquals("compass", Routes.compass(lat = 1.0))
        assertEquals("compass?lat=1.5&lng=-2.0", Routes.compass(1.5, -2.0))
    }
}
