package kd.sit.hcsi.formplugin.web.file;

import host.Fixture;
import host.HostView;

/** The insurance files, their people and payers that the file tests run on. */
final class FileScenario {
    static final String LIST = "{formId:'hcsi_sinsurfile',list:true}";
    private static final String STORE = """
        hcsi_sinsurfile: [
          {id: 1, number: 'F001', name: '张三', status: 'A', iscurrentversion: '1', bsed: '2024-01-01', sinsurstatus: '1',
           employee: 11, assignment: 21, org: 31, welfarepayer: 41, manageregion: 51, sinsurstd: 61, empgroup: 5},
          {id: 2, number: 'F002', name: '李四', status: 'C', iscurrentversion: '1', bsed: '2024-03-01', sinsurstatus: '2',
           employee: 12, org: 31, welfarepayer: 41, manageregion: 51},
          {id: 3, number: 'F003', name: '王五', status: 'B', iscurrentversion: '1', employee: 13, org: 31}],
        hcsi_sibase: [{id: 100, sinsurfile: 1}],
        hrpi_employee: [{id: 11, empnumber: 'E001', headsculpture: '/photo/11.png'}, {id: 12, empnumber: 'E002'}],
        hsbs_empposorgrel: [{id: 71, employee: 11, iscurrentdata: true, startdate: '2024-01-01', assignment: 21, adminorg: 81}],
        hrpi_assignment: [{id: 21, employee: 11, empstage: 91}],
        hrpi_empentrel: [{id: 95, employee: 11, empstage: 91, laborreltype: {id: 1, name: '正式'}, laborrelstatus: {id: 2, name: '在职'}}],
        bos_org: [{id: 31, name: '总部社保组织'}],
        hr_country: [{id: 51, name: '中国'}, {id: 52, name: '新加坡'}],
        hsbs_empgroup: [{id: 5, app: 'hcsi'}, {id: 6, app: 'hsas'}],
        sitbs_welfarepayer: [
          {id: 41, name: 'A公司', country: 51, org: 31, placeofwelfare: {id: 6, name: '深圳'}, sinsurstdcontrol: 'same',
           mulsinsurstd: [{fbasedataid_id: 61}, {fbasedataid_id: 62}]},
          {id: 42, name: 'B公司', country: 52, org: 32, mulsinsurstd: [{fbasedataid_id: 62}]}],
        sitbs_sinsurstd: [
          {id: 61, enable: '1', status: 'C', iscurrentversion: true, insurarea: 6, firstbsed: '2023-01-01'},
          {id: 62, enable: '1', status: 'C', iscurrentversion: true, insurarea: 6, firstbsed: '2025-01-01'},
          {id: 63, enable: '1', status: 'C', iscurrentversion: true, insurarea: 7, firstbsed: '2023-01-01'}]""";

    private FileScenario() {
    }

    /** Runs the events on the opened form as a user granted everything. */
    static HostView run(String open, String events) {
        return run(open, events, "host_grant: [{user: 7}]");
    }

    /** Runs the events with more store rows (they must hold the user's host_grant rows). */
    static HostView run(String open, String events, String moreRows) {
        return Fixture.run("{user: 7, store: {" + STORE + ", " + moreRows + "}, open: " + open + ", events: " + events + "}");
    }

    /** The first view opened of a form, closed or not. */
    static HostView opened(String formId) {
        return HostView.PAGES.values().stream().filter(v -> formId.equals(v.getFormShowParameter().getFormId())).findFirst().orElse(null);
    }

    /** The list, after a click on the number of file 1, which opens that file's page. */
    static HostView openFile(String events) {
        run(LIST, "[['hyperlink', 'number', 1]" + events + "]");
        return Fixture.open("hcsi_filebase");
    }
}
