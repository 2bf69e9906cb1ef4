package kd.sit.hcsi.formplugin.web.calbase;

import host.HostView;

/** Store rows shared by the base-calculation tests. */
final class BaseCalData {
    /**
     * Orgs 100 and 200; payers 10 (rule 900 from 2024), 11 (no rule), 12 (org 200, rule 901 for 2024 only); welfare type 1
     * uses both bases, type 2 the company base only, type 3 none; standard 50 limits type 1 to [3000, 20000] and type 2 to
     * [4000, 25000]; files 501 (wage 8000, theoretical payer 11), 502 (wage 30000), 503 (no wage), 504 (not current).
     */
    static final String STORE = "bos_org:[{id:100,name:'HQ'},{id:200,name:'Branch'}],"
        + "sitbs_welfarepayer:[{id:10,name:'P1',org:100,basecalrule:900},{id:11,name:'P2',org:100},{id:12,name:'P3',org:200,basecalrule:901}],"
        + "hcsi_basecalrule:[{id:900,welfarepayer:10,bsed:'2024-01-01'},{id:901,welfarepayer:12,bsed:'2024-01-01',bsled:'2024-12-31'}],"
        + "sitbs_welfaretype:[{id:1,name:'pension',attrentry:[{attr:1010},{attr:1020}]},{id:2,name:'injury',attrentry:[{attr:1020}]},{id:3,name:'other'}],"
        + "sitbs_sinsurstd:[{id:50,entryentity:[{welfaretype:1,insurtypeattr:1030,value:3000},{welfaretype:1,insurtypeattr:1040,value:20000},"
        + "{welfaretype:1,insurtypeattr:1050,value:3000},{welfaretype:1,insurtypeattr:1060,value:20000},"
        + "{welfaretype:2,insurtypeattr:1030,value:4000},{welfaretype:2,insurtypeattr:1040,value:25000},"
        + "{welfaretype:2,insurtypeattr:1050,value:4000},{welfaretype:2,insurtypeattr:1060,value:25000}]}],"
        + "hcsi_sinsurfile:[{id:501,number:'F1',org:100,welfarepayer:10,welfarepayertheory:11,sinsurstd:50,salary:8000,iscurrentversion:'1',status:'C',isescrowstaff:true},"
        + "{id:502,number:'F2',org:100,welfarepayer:10,welfarepayertheory:10,sinsurstd:50,salary:30000,iscurrentversion:'1',status:'C'},"
        + "{id:503,number:'F3',org:100,welfarepayer:10,welfarepayertheory:10,sinsurstd:50,iscurrentversion:'1',status:'A'},"
        + "{id:504,number:'F4',org:100,welfarepayer:10,welfarepayertheory:10,sinsurstd:50,salary:5000,iscurrentversion:'0',status:'C'}]";

    private BaseCalData() {
    }

    /** A scenario run by user 1 (grants given) that opens the record list and then the events. */
    static String fromRecordList(String grants, String moreRows, String events) {
        return "{user:1,store:{host_grant:[" + grants + "]," + STORE + moreRows + "},open:{formId:'hcsi_basecalrec',list:true},events:[" + events + "]}";
    }

    /** The last view opened of a form, open or closed. */
    static HostView page(String formId) {
        HostView found = null;
        for (HostView view : HostView.PAGES.values()) {
            if (formId.equals(view.getFormShowParameter().getFormId()) || formId.equals(view.getEntityId())) {
                found = view;
            }
        }
        return found;
    }
}
