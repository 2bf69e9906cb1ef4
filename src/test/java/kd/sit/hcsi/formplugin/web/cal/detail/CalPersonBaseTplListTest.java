/*
 * Tests the calculated-person detail list of one task: which columns it builds from the task's
 * items, sum items and optional display scheme, and how it fills values and totals. It also covers
 * the repaid-row mark and its drawer, and the header labels that open records only with
 * permission. STORE and OPEN are templates that the operation tests reuse: STORE takes the grant
 * rows and OPEN takes extra custom params.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import kd.bos.list.ListShowParameter;

class CalPersonBaseTplListTest {
    /** Task 100 with two details (and one of task 101), items 5, 6, 7 and sum item 9 = 5 + 6; detail 1002's item 6 was adjusted, file 201 repaid. */
    static final String STORE = """
        store:{sitbs_sinsurperiod:[{id:501,name:'2026-11'}], sitbs_welfarepayer:[{id:601,name:'Payer A'}],
         hcsi_sinsurtask:[{id:100,number:'T-001',welfarepayer:601,sinsurperiod:501}],
         hcsi_sinsurfile:[{id:201,number:'F1',boid:201},{id:202,number:'F2',boid:202}],
         sitbs_insuranceitem:[{id:5,name:'Pension (company)'},{id:6,name:'Pension (person)'},{id:7,name:'Injury',datatype:1030}],
         sitbs_sumitem:[{id:9,name:'Pension total',entryentity:[{insuranceitem:5},{insuranceitem:6}]}],
         hcsi_calperson:[
          {id:1001,sinsurtask:100,sinsurfile:201,sinsurfilev:201,filenumberdb:'F1',namedb:'Zhang',org:10,status:'A',calstatus:'2',pushstatus:'notpush',
           entryentity:[{insuranceitem:5,itemvalue:100.50},{insuranceitem:6,itemvalue:40.25}]},
          {id:1002,sinsurtask:100,sinsurfile:202,sinsurfilev:202,filenumberdb:'F2',namedb:'Li',org:10,status:'A',calstatus:'2',pushstatus:'notpush',
           entryentity:[{insuranceitem:5,itemvalue:200},{insuranceitem:6,itemvalue:80}]},
          {id:1003,sinsurtask:101,sinsurfile:201,sinsurfilev:201,filenumberdb:'F1',org:10,entryentity:[{insuranceitem:5,itemvalue:999}]}],
         hcsi_sinsuradjrec:[{sinsurtask:100,sinsurfile:202,entryentity:[{insuranceitem:6,oldvalue:70,newvalue:80}]}],
         hcsi_sinsurrepaydet:[{id:3001,sinsurfile:201,sinsurtask:100}],
         hcsi_displayscheme:[{id:700,welfarepayer:[{fbasedataid:601}],status:'C',enable:'1',orderby:'sinsurfilev.number desc',highlightcolor:'#FF0000',
          entryentity:[{field:'namedb',showname:'Name'},{itemclasstype:'sitbs_insuranceitem',item:6,showname:'Person part',freeze:true},
           {itemclasstype:'sitbs_sumitem',item:9},{itemclasstype:'sitbs_insuranceitem',item:7},{field:'nosuch'}]}],
         host_grant:[%s]},
        """;
    /**
     * The %s sits after showsummary, so any extra params must begin with a comma.
     */
    static final String OPEN = "open:{formId:'hcsi_calpersonlist',list:true,billFormId:'hcsi_calperson',customParams:{taskId:100,tasknumber:'T-001',"
        + "welfarename:'Payer A',periodname:'2026-11',periodid:'501',welfareid:'601',showsummary:true%s}},";

    static HostView run(String grants, String params, String events) {
        // A grants argument can also close the grant array and start another store table, because
        // STORE supplies the closing bracket after it.
        return Fixture.run("{user:7," + STORE.formatted(grants) + OPEN.formatted(params) + "events:" + events + "}");
    }

    @Test
    void detailPageShowsTaskItemsTheirValuesAndTotals() {
        HostView view = run("{user:7}", "", "[['loadList']]");
        // Without a scheme, the four fixed columns and the repay mark come first, then columns for
        // items 5 and 6 and sum item 9. Item 7 has no value in task 100 and gets no column here.
        assertEquals(List.of("filenumberdb", "namedb", "empnumberdb", "sinsurperiod.name", "viewrefrepaydet", "i5", "i6", "s9"),
            view.record.get("listColumns"));
        assertEquals(List.of("filenumberdb", "namedb", "empnumberdb", "sinsurperiod.name"), view.record.get("fixedColumns"));
        // Detail 1003 belongs to task 101, so its 999 appears in no row or total.
        assertEquals(List.of(1001L, 1002L), view.record.get("listRows"));
        Map<?, ?> first = (Map<?, ?>) ((List<?>) view.record.get("listData")).get(0);
        assertEquals(new BigDecimal("40.25"), first.get("i6"));
        // Sum item 9 adds items 5 and 6 of the row: 100.50 + 40.25 = 140.75.
        assertEquals(new BigDecimal("140.75"), first.get("s9"));
        // Totals run down the task's two rows: 100.50 + 200 = 300.50, 40.25 + 80 = 120.25 and
        // 140.75 + 280 = 420.75.
        assertEquals(Map.of("i5", new BigDecimal("300.50"), "i6", new BigDecimal("120.25"), "s9", new BigDecimal("420.75")),
            view.record.get("listSummary"));
        assertEquals(Map.of("welfarename", "Payer A", "periodname", "2026-11", "tasknumber", "T-001"), view.record.get("texts"));
    }

    @Test
    void schemeDecidesColumnsOrderFreezeAndHighlightsAdjustedCells() {
        HostView view = run("{user:7}", ",displaySchId:700", "[['loadList']]");
        // Scheme 700 decides the columns and their order. The entry with the unknown field nosuch
        // gets no column, and item 7 is shown even though it has no value.
        assertEquals(List.of("namedb", "i6", "s9", "i7"), view.record.get("listColumns"));
        // An entry without its own caption falls back to the item name, as for s9 and i7.
        assertEquals(Map.of("namedb", "Name", "i6", "Person part", "s9", "Pension total", "i7", "Injury"), view.record.get("listCaptions"));
        assertEquals(List.of("i6"), view.record.get("fixedColumns"));
        // The scheme sorts by file number descending, so F2 (1002) comes before F1 (1001).
        assertEquals(List.of(1002L, 1001L), view.record.get("listRows"));
        // Only detail 1002 has an adjustment record, for item 6, so that cell in row 0 gets the
        // scheme's highlight colour.
        assertEquals(List.of(Map.of("row", 0, "fieldKey", "i6", "foreColor", "#FF0000")), view.record.get("cellStyles"));
        // an amount item without any value still gets its 0.00 total
        assertEquals(new BigDecimal("0.00"), ((Map<?, ?>) view.record.get("listSummary")).get("i7"));
    }

    @Test
    void repaidRowsAreMarkedAndTheMarkOpensTheirRepayDetails() {
        HostView view = run("{user:7}", "", "[['loadList'],['hyperlink','viewrefrepaydet',1001]]");
        // File 201 has repay detail 3001 in task 100, so only row 1001 is marked, and clicking the
        // mark opens the repay list filtered to that detail.
        assertEquals(List.of(Map.of("viewrefrepaydet", "1"), Map.of()), view.record.get("listCells"));
        ListShowParameter drawer = (ListShowParameter) Fixture.open("hcsi_repaydetviewlist").getFormShowParameter();
        assertEquals("[id in [3001]]", drawer.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void headerLabelsOpenTheirRecordsOnlyWithPermission() {
        // The grants allow viewing periods in org 10 and calculated persons in org 11, and nothing
        // for welfare payers.
        HostView view = run("{user:7,entity:'sitbs_sinsurperiod',org:10},{user:7,entity:'hcsi_calperson',org:11}", "",
            "[['click','periodname'],['click','welfarename'],['f7Select','org.name','bos_org']]");
        // Period label opens period 501 from the page's periodid.
        assertEquals(501L, ((kd.bos.bill.BillShowParameter) Fixture.open("sitbs_sinsurperiod").getFormShowParameter()).getPkId());
        assertEquals(List.of("无“福利缴纳单位查询”的权限，请联系管理员。"), view.record.get("messages"));
        // The org picker is limited to org 11, the org of the calculated-person grant.
        assertEquals(List.of("id in [11]"), view.record.get("f7Filters"));
    }
}
