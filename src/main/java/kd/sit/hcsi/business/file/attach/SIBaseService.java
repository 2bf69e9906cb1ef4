package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves new payment-base records (hcsi_sibase) of social-insurance files.
 */
public class SIBaseService {

    /**
     * Checks and saves the records. A record needs a welfare type and a start date not after its
     * end date; when any record fails, none is saved and each failure is reported under the
     * record's id. With {@code append} false the new records replace the current records of
     * their files, which stay as history; with true they are added beside them.
     */
    public OperationResult invokeOp(List<DynamicObject> siBases, boolean append, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject siBase : siBases) {
            String error = check(siBase);
            if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(siBase.getPkValue());
                info.setMessage(error);
                result.getAllErrorOrValidateInfo().add(info);
                result.setSuccess(false);
            }
        }
        if (!result.isSuccess() || siBases.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sibase");
        if (!append) {
            Set<Long> fileIds = new LinkedHashSet<>();
            for (DynamicObject siBase : siBases) {
                fileIds.add(siBase.getLong("sinsurfile.id"));
            }
            List<DynamicObject> history = new ArrayList<>();
            for (Long fileId : fileIds) {
                for (DynamicObject old : SIBaseHelper.getsIBases(fileId)) {
                    old.set("iscurrentversion", Boolean.FALSE);
                    history.add(old);
                }
            }
            helper.save(history.toArray(new DynamicObject[0]));
        }
        for (DynamicObject siBase : siBases) {
            siBase.set("iscurrentversion", Boolean.TRUE);
            result.getSuccessPkIds().add(siBase.getPkValue());
        }
        helper.save(siBases.toArray(new DynamicObject[0]));
        return result;
    }

    private static String check(DynamicObject siBase) {
        if (siBase.getLong("welfaretype.id") == 0L) {
            return ResManager.loadKDString("险种不能为空。", "SIBaseService_0", "sit-hcsi-business");
        }
        Date startDate = siBase.getDate("startdate");
        if (startDate == null) {
            return ResManager.loadKDString("生效日期不能为空。", "SIBaseService_1", "sit-hcsi-business");
        }
        Date endDate = siBase.getDate("enddate");
        if (endDate != null && endDate.before(startDate)) {
            return ResManager.loadKDString("失效日期不能早于生效日期。", "SIBaseService_2", "sit-hcsi-business");
        }
        return null;
    }
}
