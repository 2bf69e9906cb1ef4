/*
 * Checks that the detail list refreshes after the recalculate and write operations only, and not
 * after any other operation key.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Fixture;

class BaseCalDetListTest {
    @Test
    void refreshesAfterRecalculateAndWriteOnly() {
        // Each run opens the detail list alone, without user or store rows.
        assertEquals(1, Fixture.run("{open:{formId:'hcsi_basecaldet',list:true},events:[['operation','donothing_recalculate']]}")
            .record.get("refreshed"));
        assertEquals(1, Fixture.run("{open:{formId:'hcsi_basecaldet',list:true},events:[['operation','donothing_write']]}")
            .record.get("refreshed"));
        assertNull(Fixture.run("{open:{formId:'hcsi_basecaldet',list:true},events:[['operation','donothing_other']]}")
            .record.get("refreshed"));
    }
}
