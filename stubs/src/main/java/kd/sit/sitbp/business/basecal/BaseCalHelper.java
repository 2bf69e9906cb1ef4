// Small working replacement of the SIT library's base-calculation helper: the calculation record (hcsi_basecalrec), the
// base-calculation rule version of each payer in force on a date (hcsi_basecalrule), and the operation log (host_oplog).
package kd.sit.sitbp.business.basecal;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseCalHelper {
    /** A copy of the record as it is now, or null. */
    public static DynamicObject queryRecord(Long recordId) {
        DynamicObject record = recordId == null ? null : Store.find("hcsi_basecalrec", recordId);
        return record == null ? null : Host.copy(record);
    }

    /** Payer id to the id of its rule version valid on the date (bsed <= date <= bsled, an empty bsled is open). */
    public static Map<Long, Long> getWelfarepayerRulevRelByBsed(List<Long> welfarePayerIds, Date bsed) {
        Map<Long, Long> rules = new HashMap<>();
        QFilter valid = new QFilter("welfarepayer", "in", welfarePayerIds).and("bsed", "<=", bsed);
        for (DynamicObject rule : Store.select("hcsi_basecalrule", valid)) {
            if (rule.getDate("bsled") == null || !rule.getDate("bsled").before(bsed)) {
                rules.put(rule.getLong("welfarepayer"), rule.getLong("id"));
            }
        }
        return rules;
    }

    public static void addCalLog() {
        DynamicObject log = new DynamicObject("host_oplog");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("operation", "basecal");
        log.set("time", new Date());
        Store.save(log);
    }
}
