/*
 * Checks the row-number dialog. OK with a value in [1,1000] returns the click status and the row
 * number to the parent and closes. A value outside that range shows a tip and keeps the dialog
 * open. Cancel closes without returning data.
 */
package kd.sit.hcsi.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;

class MoveItemFormPluginTest {
    /**
     * Opens the dialog and replays the given event list on it, returning the view for assertions.
     */
    private static HostView dialog(String events) {
        return Fixture.run("{open:{formId:'hcsi_moveitem'},events:" + events + "}");
    }

    @Test
    void okWithRowInRangeReturnsItToParentAndCloses() {
        HostView view = dialog("[['propertyChanged','rownumber',5],['click','btnok']]");
        assertEquals(Map.of("clickStatus", "ok", "rownumber", 5), view.returnedData());
        assertTrue(view.isClosed());
    }

    @Test
    void okOutsideRangeShowsTipAndStaysOpen() {
        // 1001 is one past the upper bound, so no data is returned and the dialog stays open.
        HostView view = dialog("[['propertyChanged','rownumber',1001],['click','btnok']]");
        assertEquals(List.of("tip: 数值范围[1,1000]"), view.record.get("notifications"));
        assertNull(view.returnedData());
        assertFalse(view.isClosed());
    }

    @Test
    void cancelCloses() {
        HostView view = dialog("[['click','btncancel']]");
        assertTrue(view.isClosed());
        assertNull(view.returnedData());
    }
}
