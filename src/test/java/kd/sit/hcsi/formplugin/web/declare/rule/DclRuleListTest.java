/*
 * Checks that the declare-rule list shows only number and name and hides the history-compare
 * button when opened as a version list. The test runs a loadList event through the fixture and
 * reads back what the view recorded.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;

class DclRuleListTest {
    @Test
    void versionListPageHidesCompareAndOperationColumns() {
        HostView view = Fixture.run("{open:{formId:'hcsi_dclrule',list:true,customParams:{hisPage:'versionlist'}},events:[['loadList']]}");
        assertEquals(List.of("number", "name"), view.record.get("listColumns"));
        // Only the compare button is hidden; no other visibility change is recorded.
        assertEquals(Map.of("btlhiscompare", false), view.record.get("visible"));
    }

    @Test
    void otherPagesKeepBoth() {
        HostView view = Fixture.run("{open:{formId:'hcsi_dclrule',list:true},events:[['loadList']]}");
        assertEquals(List.of("number", "name", "operation"), view.record.get("listColumns"));
        assertNull(view.record.get("visible"));
    }
}
