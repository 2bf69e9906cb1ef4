/*
 * Builds the shared store text for the payment-base tests in the Fixture's relaxed JSON form
 * (unquoted keys, single-quoted strings) and wraps it into whole scenarios. The tests depend on
 * its exact ids: file 301 (status 'C', salary 8000) owns the current bases 701 and 702, file 302
 * has status 'E', and file 303 belongs to org 2 through payer 402.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

/** The store rows of the payment-base tests: welfare types with their attribute settings, a standard with limits, a file and its bases. */
final class SIBaseData {
    /**
     * Types 13 and 15 have status 'A', and the tests expect them to be treated as unaudited.
     * Standard 501 holds one limit value per type and attribute; type 12 has only 1050 and 1060
     * entries. Bases 703 and 704 belong to other files, so any query scoped to file 301 must leave
     * them out.
     */
    static final String STORE = "store:{"
        + "sitbs_welfaretype:[{id:11,name:'养老保险',status:'C',enable:'1',attrentry:[{attr:1010},{attr:1020}]},"
        + "{id:12,name:'工伤保险',status:'C',enable:'1',attrentry:[{attr:1020}]},"
        + "{id:13,name:'失业保险',status:'A',enable:'1',attrentry:[{attr:1010},{attr:1020}]},"
        + "{id:14,name:'医疗保险',status:'C',enable:'1',attrentry:[{attr:1010},{attr:1020}]},"
        + "{id:15,name:'生育保险',status:'A',enable:'1',attrentry:[{attr:1010}]}],"
        + "sitbs_sinsurstd:[{id:501,entryentity:[{welfaretype:11,insurtypeattr:1030,value:3000},{welfaretype:11,insurtypeattr:1040,value:20000},"
        + "{welfaretype:11,insurtypeattr:1050,value:3000},{welfaretype:11,insurtypeattr:1060,value:20000},"
        + "{welfaretype:12,insurtypeattr:1050,value:2000},{welfaretype:12,insurtypeattr:1060,value:15000},"
        + "{welfaretype:14,insurtypeattr:1030,value:4000},{welfaretype:14,insurtypeattr:1040,value:25000},"
        + "{welfaretype:14,insurtypeattr:1050,value:4000},{welfaretype:14,insurtypeattr:1060,value:25000}]}],"
        + "hcsi_basecalrule:[{id:901,welfarepayer:401,bsed:'2020-01-01'}],"
        + "sitbs_welfarepayer:[{id:401,org:1},{id:402,org:2}],"
        + "hrpi_employee:[{id:601,name:'张三'}],"
        + "hcsi_sinsurfile:[{id:301,status:'C',salary:8000,org:1,welfarepayer:401,employee:601,sinsurstd:501,boid:301,iscurrentversion:true},"
        + "{id:302,status:'E',org:1,welfarepayer:401,employee:601,sinsurstd:501},{id:303,status:'A',org:2,welfarepayer:402,employee:601,sinsurstd:501}],"
        + "hcsi_sibase:[{id:701,sinsurfile:301,welfaretype:11,insured:true,paybaseofemployee:5000,paybaseofcompany:5000,startdate:'2026-01-01',iscurrentversion:true},"
        + "{id:702,sinsurfile:301,welfaretype:12,insured:true,paybaseofemployee:4000,paybaseofcompany:4500,startdate:'2026-01-01',iscurrentversion:true},"
        + "{id:703,sinsurfile:302,welfaretype:11,insured:true,paybaseofemployee:5000,paybaseofcompany:5000},"
        + "{id:704,sinsurfile:303,welfaretype:11,insured:true,paybaseofemployee:5000,paybaseofcompany:5000}],"
        + "hrcs_prompt:[{id:801,entity:'hcsi_filesibase',control:'hintap',content:'按参保标准上下限校验'}]}";

    private SIBaseData() {
    }

    /** A scenario on these rows: the store plus the given "open" and "events" members. */
    static String scenario(String openAndEvents) {
        // The argument must be comma-separated members without outer braces. Tests add grants by
        // replacing the text "store:{", which works only because STORE begins with exactly that
        // prefix.
        return "{user:1," + STORE + "," + openAndEvents + "}";
    }
}
