/*
 * Tests that the display scheme list limits welfare payer choices to the orgs the user is granted.
 * The same org filter is applied to the F7 picker and the column filter, and only for the payer
 * field.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;

class DisplaySchemeListTest {
    private static final String OPEN = "{user:7,open:{formId:'hcsi_displayscheme',list:true},";

    @Test
    void payerChoicesAreLimitedToPermittedOrgs() {
        // User 7 has payer grants in orgs 10 and 11; user 8's grant is someone else's and adds
        // nothing.
        HostView view = Fixture.run(OPEN + "store:{host_grant:[{user:7,entity:'sitbs_welfarepayer',org:10},{user:7,entity:'sitbs_welfarepayer',org:11},"
            + "{user:8,entity:'sitbs_welfarepayer'}]},"
            + "events:[['f7Select','welfarepayer.fbasedataid.name','sitbs_welfarepayer'],['columnFilter','welfarepayer.fbasedataid.id']]}");
        assertEquals(List.of("org.id in [10, 11]"), view.record.get("f7Filters"));
        assertEquals(List.of("org.id in [10, 11]"), view.record.get("columnFilters"));
    }

    @Test
    void allOrgGrantAndOtherFieldsAddNoFilter() {
        // A payer grant without an org gives all orgs, so no filter is added, and the number
        // column is never filtered.
        HostView view = Fixture.run(OPEN + "store:{host_grant:[{user:7,entity:'sitbs_welfarepayer'}]},"
            + "events:[['f7Select','welfarepayer.fbasedataid.id','sitbs_welfarepayer'],['columnFilter','number']]}");
        assertEquals(List.of(), view.record.get("f7Filters"));
        assertEquals(List.of(), view.record.get("columnFilters"));
    }
}
