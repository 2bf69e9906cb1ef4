/*
 * Runs the social insurance generation record list through scenarios that load the same store rows
 * and open the list as user 1 before replaying events. Clicking a record's failure count opens
 * that record's detail list as a drawer. The drawer then loads, filters by the names of referenced
 * files and standards, and stamps file numbers when rows are clicked. In a lookup list the same
 * click keeps the default open.
 */
package kd.sit.hcsi.formplugin.web.cal.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import kd.bos.form.ShowType;

class SinsurGenRecordTest {
    /**
     * Record 951 has details 961 and 962; detail 963 points at record 999, so it never appears in
     * record 951's detail list.
     */
    private static final String STORE = "{hcsi_sinsurgenrecord:[{id:951,starttime:'2026-11-30 10:00:00',endtime:'2026-11-30 10:00:42',failcount:1}],"
        + "hcsi_sinsurfile:[{id:501,number:'F-01'},{id:502,number:'F-02'}],sitbs_sinsurstd:[{id:31,name:'Std A'},{id:32,name:'Std B'}],"
        + "hcsi_sinsurgendetail:[{id:961,sinsurgenrecord:951,sinsurfilev:501,sinsurstd:31},{id:962,sinsurgenrecord:951,sinsurfilev:502,sinsurstd:32},"
        + "{id:963,sinsurgenrecord:999,sinsurfilev:501,sinsurstd:31}]}";

    private static HostView run(String events) {
        // The events argument is a JSON array of event arrays and is placed as-is after the events
        // key.
        return Fixture.run("{user:1,store:" + STORE + ",open:{formId:'hcsi_sinsurgenrecord',list:true},events:" + events + "}");
    }

    @Test
    void failCountOpensTheDetailsOfItsRecordAsADrawer() {
        HostView list = run("[['hyperlink','failcount',951],['@hcsi_sinsurgendetail','loadList']]");
        HostView details = Fixture.open("hcsi_sinsurgendetail");
        // The drawer's page id joins the list's page id, the text bill and the record id, giving
        // the list id followed by bill951.
        assertEquals(list.getPageId() + "bill951", details.getPageId());
        assertEquals(ShowType.Drawer, details.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(List.of(961L, 962L), details.record.get("listRows"));
    }

    @Test
    void failCountOfALookupListKeepsTheDefaultOpen() {
        HostView list = Fixture.run("{user:1,store:" + STORE + ",open:{formId:'hcsi_sinsurgenrecord',list:true,lookUp:true},events:[['hyperlink','failcount',951]]}");
        assertEquals("hcsi_sinsurgenrecord", ((Map<?, ?>) ((List<?>) list.record.get("formsShown")).get(0)).get("formId"));
    }

    @Test
    void eachRowGetsItsGenerationDuration() {
        HostView list = run("[['loadList']]");
        // The duration is endtime minus starttime: 10:00:42 minus 10:00:00 gives 42 seconds,
        // written with the 秒 suffix.
        assertEquals("42秒", ((Map<?, ?>) ((List<?>) list.record.get("listData")).get(0)).get("genduration"));
    }

    @Test
    void detailListFiltersOnReferencedNames() {
        run("[['hyperlink','failcount',951],['@hcsi_sinsurgendetail','filterList','sinsurfilev.number','=','F-02']]");
        assertEquals(List.of(962L), Fixture.open("hcsi_sinsurgendetail").record.get("listRows"));
        run("[['hyperlink','failcount',951],['@hcsi_sinsurgendetail','filterList','sinsurstd.name','=','Std A']]");
        assertEquals(List.of(961L), Fixture.open("hcsi_sinsurgendetail").record.get("listRows"));
    }

    @Test
    void rowClickStampsTheFileVersionNumber() {
        run("[['hyperlink','failcount',951],['@hcsi_sinsurgendetail','listRowClick',[962,961]]]");
        // Each clicked row is keyed by its id as a string and gets its file's number, so 962 maps
        // to F-02 through file 502.
        assertEquals(Map.of("962", "F-02", "961", "F-01"), Fixture.open("hcsi_sinsurgendetail").record.get("billNos"));
    }
}
