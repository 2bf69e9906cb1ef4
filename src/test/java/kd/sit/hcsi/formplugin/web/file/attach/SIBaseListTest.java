/*
 * Opens 'hcsi_sibase' as a list with grant rows spliced into the store and given custom
 * parameters, then replays events and checks the listed rows, the lookup filters and the
 * select-all setting that the host recorded.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;

class SIBaseListTest {
    private static HostView list(String grants, String params, String events) {
        // grants must be a literal array text, and params is the body of customParams without
        // braces.
        return Fixture.run(SIBaseData.scenario("open:{formId:'hcsi_sibase',list:true,customParams:{" + params + "}},events:" + events)
            .replace("store:{", "store:{host_grant:" + grants + ","));
    }

    @Test
    void rowsOfPermittedOrgsAndLiveFilesOnly() {
        // An org 1 grant lists only file 301's bases; 703 belongs to file 302, which has status
        // 'E'. sinsur_file_id 303 narrows the list to 704, and a grant for another entity lists
        // nothing.
        assertEquals(List.of(701L, 702L), list("[{user:1,org:1}]", "", "[['loadList']]").record.get("listRows"));
        assertEquals(List.of(704L), list("[{user:1}]", "sinsur_file_id:303", "[['loadList']]").record.get("listRows"));
        assertEquals(List.of(), list("[{user:1,entity:'hcsi_other'}]", "", "[['loadList']]").record.get("listRows"));
    }

    @Test
    void filterBarLookupsFollowThePermittedOrgs() {
        HostView files = list("[{user:1,org:2}]", "", "[['f7Select','sinsurfile','hcsi_sinsurfile']]");
        // With only org 2 granted, the file lookup is filtered by org 2, and the payer lookup by
        // the ids of payers in org 2 (402).
        assertEquals(List.of("org in [2]"), files.record.get("f7Filters"));
        HostView payers = list("[{user:1,org:2}]", "", "[['f7Select','welfarepayer','sitbs_welfarepayer']]");
        assertEquals(List.of("id in [402]"), payers.record.get("f7Filters"));
    }

    @Test
    void selectAllHandsOverPrimaryKeysOnly() {
        assertEquals(true, list("[{user:1}]", "", "[['loadList']]").record.get("selectAllOnlyPK"));
    }
}
