/*
 * Tests editing of a declaration rule's entry rows. rule seeds STORE, opens rule 900 with the
 * given custom params and replays events. Checks cover the instruction texts built from the fill
 * mode and the welfare types, cell locking, row deletion, new rows taking the default scheme, and
 * the scheme chosen through its modal form. The hisPage param changes whether a row whose name is
 * in use can be deleted.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Fixture;
import host.HostView;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class DclRuleEditTest {
    /**
     * Row 1 asks for welfare type 11. Row 2 does not use welfare types, and row 3 has no name.
     * Record 70 uses the name 增员, which is row 1's name.
     */
    private static final String STORE = "store:{sitbs_welfaretype:[{id:11,name:'养老保险'}],"
        + "hcsi_dcldisplayscm:[{id:501,isdefaultscheme:'1',iscurrentversion:'1'}],"
        + "hcsi_dclrule:[{id:900,boid:900,entryentity:["
        + "{id:1,seq:1,dclbusinessname:'增员',modifytype:'1',haswelfaretype:'1',welfaretypemul:[{fbasedataid:11}]},"
        + "{id:2,seq:2,dclbusinessname:'减员',modifytype:'2',haswelfaretype:'0'},"
        + "{id:3,seq:3,modifytype:'1',haswelfaretype:'0'}]}],"
        + "hcsi_dclrecord:[{id:70,sinsurdclrule:900,dclbusinessname:'增员',dclstatus:'A'}]}";

    private static HostView rule(String params, String events) {
        return Fixture.run("{" + STORE + ",open:{formId:'hcsi_dclrule',pkId:900,customParams:{" + params + "}},events:" + events + "}");
    }

    private static DynamicObjectCollection rows(HostView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void loadingFillsInstructionsLocksCellsAndDisablesRowByNumber() {
        // The text depends on modifytype ("1" 新增, "2" 修改) and on the welfare types. welfaretypemul
        // is editable only on a row with haswelfaretype "1". The name is locked on row 0 because
        // record 70 uses it, while unnamed row 2 stays editable. Loading leaves the model
        // unchanged.
        HostView view = rule("hisPage:'his'", "[]");
        assertEquals("填入方式：新增；申报需要福利类型：养老保险。", rows(view).get(0).getString("instructionstxt"));
        assertEquals("填入方式：修改；申报不区分福利类型。", rows(view).get(1).getString("instructionstxt"));
        Map<?, ?> enable = (Map<?, ?>) view.record.get("enable");
        assertEquals(true, enable.get("welfaretypemul#0"));
        assertEquals(false, enable.get("welfaretypemul#1"));
        assertEquals(false, enable.get("dclbusinessname#0"));
        assertEquals(true, enable.get("dclbusinessname#2"));
        assertEquals("true", view.getPageCache().get("BOS.setRowDataByNumberDisable"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void deletingRowsWhoseNameIsUsedIsRefusedWithTheRowNumber() {
        // With hisPage set, selecting rows 0 and 2 is refused as a whole, and the message numbers
        // row 0 as 1, so all three rows remain. Selecting rows 1 and 2 deletes both, and row 0
        // stays locked.
        HostView view = rule("hisPage:'his'", "[['selectRows','entryentity',[0,2]],['operation','deleteentry']]");
        assertEquals(List.of("error: 第1行申报业务名称已被申报记录使用，不能删除。"), view.record.get("notifications"));
        assertEquals(3, rows(view).size());
        view = rule("hisPage:'his'", "[['selectRows','entryentity',[1,2]],['operation','deleteentry']]");
        assertEquals(1, rows(view).size());
        assertEquals(false, ((Map<?, ?>) view.record.get("enable")).get("dclbusinessname#0"));
        // Without hisPage the used row 0 can be deleted.
        view = rule("", "[['selectRows','entryentity',[0]],['operation','deleteentry']]");
        assertEquals(2, rows(view).size());
    }

    @Test
    void newRowGetsTheDefaultSchemeAndChangeLocksNameAndFillMode() {
        // newentry adds a fourth row that takes default scheme 501. change locks that row's name
        // and row 0's fill mode.
        HostView view = rule("", "[['operation','newentry'],['operation','change']]");
        assertEquals(501L, rows(view).get(3).getLong("dcldisplayscm.id"));
        Map<?, ?> enable = (Map<?, ?>) view.record.get("enable");
        assertEquals(false, enable.get("dclbusinessname#3"));
        assertEquals(false, enable.get("modifytype#0"));
    }

    @Test
    void entryEditsUpdateTheRow() {
        // " 减员 " on row 2 is trimmed and clashes with row 1, so a tip is shown and the name is
        // cleared. haswelfaretype "0" on row 0 empties its welfare types. modifytype "3" makes row
        // 1 read 删除.
        HostView view = rule("", "[['propertyChanged','dclbusinessname',' 减员 ',2],['propertyChanged','haswelfaretype','0',0],"
            + "['propertyChanged','modifytype','3',1]]");
        assertEquals(List.of("tip: 申报业务名称不能重复。"), view.record.get("notifications"));
        assertNull(rows(view).get(2).get("dclbusinessname"));
        assertTrue(rows(view).get(0).getDynamicObjectCollection("welfaretypemul").isEmpty());
        assertEquals("填入方式：新增；申报不区分福利类型。", rows(view).get(0).getString("instructionstxt"));
        assertEquals("填入方式：删除；申报不区分福利类型。", rows(view).get(1).getString("instructionstxt"));
    }

    @Test
    void schemeIsPickedAndViewedThroughItsModalForm() {
        // Opening the F7 on row 0 passes its scheme 501 as displaySchmId, and returned id 502
        // replaces it. The later detail view and the F7 on row 1 (scheme 0) carry only the two
        // flags. Row 1's F7 ends as "cancelled".
        HostView view = rule("", "[['selectRows','entryentity',[0]],['propertyChanged','dcldisplayscm',501,0],['f7','dcldisplayscm'],"
            + "['@hcsi_dcldisplayscm','returnData',{displaySchmId:'502'}],['@hcsi_dcldisplayscm','close'],"
            + "['f7ViewDetail','dcldisplayscm',0],['selectRows','entryentity',[1]],['propertyChanged','dcldisplayscm',0,1],['f7','dcldisplayscm']]");
        List<?> shown = (List<?>) view.record.get("formsShown");
        assertEquals(Map.of("displaySchmId", "501", "disable_control_title", "true", "ue_param", "true"),
            ((Map<?, ?>) shown.get(0)).get("customParams"));
        assertEquals(502L, rows(view).get(0).getLong("dcldisplayscm.id"));
        assertEquals(Map.of("disable_control_title", "true", "ue_param", "true"), ((Map<?, ?>) shown.get(1)).get("customParams"));
        assertEquals(Map.of("disable_control_title", "true", "ue_param", "true"), ((Map<?, ?>) shown.get(2)).get("customParams"));
        assertEquals("cancelled", ((Map<?, ?>) view.record.get("f7Rows")).get("dcldisplayscm"));
    }
}
