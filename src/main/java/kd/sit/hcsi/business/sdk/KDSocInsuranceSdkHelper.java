/*
 * Hands social-insurance calculation details to the payroll service and takes them back. The
 * public method starts a background task that writes a push log, calls the payroll data service
 * with one row per detail, marks the accepted details and completes the log with counts. A
 * pushType of "1" selects a push with withholding settings; any other value selects a withdrawal.
 * The task locks passed in are released whether or not the run succeeds.
 */
package kd.sit.hcsi.business.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * 社保计算结果与算薪的对接：推送（pushType 1）或撤回推送（pushType 2）计算明细，写推送日志并更新明细的推送状态。
 */
public final class KDSocInsuranceSdkHelper {
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");
    private static final HRBaseServiceHelper PUSH_LOG_HELPER = new HRBaseServiceHelper("hcsi_insurpushlog");

    private KDSocInsuranceSdkHelper() {
    }

    /**
     * Starts the push (or withdrawal) of the calculation details to payroll in the background: payroll receives (or
     * drops) the details, a push log records the run, and each detail accepted gets pushstatus pushed (notpush after a
     * withdrawal), the log and the batch id. The tasks' push (unpush) locks are released at the end.
     */
    public static void pushSocInsuranceToSalary(List<Long> taskIds, DynamicObject[] calPersons, String pushType,
        String sourceEntity, String withholdtype, String withholddate, Long payrollgroup) {
        // Read on the calling thread, because the background task runs outside this request's
        // context; the log's creator comes from here.
        long userId = RequestContext.get().getCurrUserId();
        ThreadPools.executeOnce("sit-socinsurancepush", () -> {
            // Uses the same push-or-withdrawal choice as push, so the release targets the lock of
            // that operation.
            String opKey = "1".equals(pushType) ? "donothing_push" : "donothing_unpush";
            try {
                push(calPersons, pushType, sourceEntity, withholdtype, withholddate, payrollgroup, userId);
            } finally {
                for (Long taskId : taskIds) {
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void push(DynamicObject[] calPersons, String pushType, String sourceEntity, String withholdtype,
        String withholddate, Long payrollgroup, long userId) {
        // One batch id is shared by every detail accepted in this run.
        String batchId = UUID.randomUUID().toString();
        DynamicObject log = PUSH_LOG_HELPER.generateEmptyDynamicObject();
        log.set("pushtype", pushType);
        log.set("sourceentity", sourceEntity);
        log.set("starttime", new Date());
        log.set("creator", userId);
        if ("1".equals(pushType)) {
            log.set("withholdtype", withholdtype);
            log.set("withholddate", withholddate);
            log.set("payrollgroup", payrollgroup);
        }
        // The log is saved before the service call so that its primary key can go into the number
        // and onto each accepted detail.
        PUSH_LOG_HELPER.save(new DynamicObject[]{log});
        // The number stays in memory until the final save below writes it.
        log.set("number", "PUSH-" + log.getPkValue());
        List<Map<String, Object>> data = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("calpersonid", calPerson.getPkValue());
            row.put("withholdtype", withholdtype);
            row.put("withholddate", withholddate);
            row.put("payrollgroup", payrollgroup);
            data.add(row);
        }
        // Every detail is sent, but only the ids returned under successIds count as accepted.
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("sit", "hsas", "IInsuranceDataService",
            "1".equals(pushType) ? "receiveInsuranceData" : "withdrawInsuranceData", data);
        List<Object> accepted = (List<Object>) result.get("successIds");
        int success = 0;
        for (DynamicObject calPerson : calPersons) {
            // Matching uses equals between the returned ids and each detail's pk, so both must be
            // of the same type. For example, 5 details with 3 accepted give successcount 3 and
            // failcount 2.
            if (accepted.contains(calPerson.getPkValue())) {
                calPerson.set("pushstatus", "1".equals(pushType) ? "pushed" : "notpush");
                calPerson.set("pushlognew", log.getPkValue());
                calPerson.set("batchid", batchId);
                success++;
            }
        }
        // All details are saved, but only the accepted ones carry changes.
        CAL_PERSON_HELPER.save(calPersons);
        log.set("totalcount", calPersons.length);
        log.set("successcount", success);
        log.set("failcount", calPersons.length - success);
        log.set("endtime", new Date());
        PUSH_LOG_HELPER.save(new DynamicObject[]{log});
    }
}
