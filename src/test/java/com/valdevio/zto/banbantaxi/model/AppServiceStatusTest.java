/*
 * Unit checks of AppServiceStatus parsing a JSON status reply under Robolectric: a MAINTENANCE
 * reply reports maintenance rather than running and keeps its description, while a status value it
 * does not know makes the constructor throw IllegalArgumentException.
 */
package com.valdevio.zto.banbantaxi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppServiceStatusTest {
    @Test
    public void maintenanceReplyIsReadWithItsDescription() throws Exception {
        AppServiceStatus status = new AppServiceStatus(
                "{\"status\":\"MAINTENANCE\",\"appId\":\"passenger\",\"description\":\"back at 6\"}");
        assertTrue(status.isMaintenance());
        assertFalse(status.isRunning());
        assertEquals("back at 6", status.getDescription());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStateIsRefused() throws Exception {
        new AppServiceStatus("{\"status\":\"PAUSED\",\"appId\":\"p\",\"description\":\"\"}");
    }
}
