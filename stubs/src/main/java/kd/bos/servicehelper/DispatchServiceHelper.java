// Stand-in for the host platform's call of another application's service; the one called here is payroll's insurance-data service, which keeps what it receives as rows of hsas_insurancedata.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only payroll's insurance-data service is answered here, and cloudId is ignored, while
        // the platform dispatches to whichever service the named application provides.
        if (!"hsas".equals(appId) || !"IInsuranceDataService".equals(serviceName)) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
        List<Object> successIds = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) params[0]) {
            Object calPersonId = row.get("calpersonid");
            if ("receiveInsuranceData".equals(methodName)) {
                DynamicObject received = new DynamicObject("hsas_insurancedata");
                row.forEach(received::set);
                Store.save(received);
                successIds.add(calPersonId);
            } else if (Store.delete("hsas_insurancedata", new QFilter("calpersonid", "=", calPersonId)) > 0) {
                successIds.add(calPersonId);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("successIds", successIds);
        return (T) result;
    }
}
