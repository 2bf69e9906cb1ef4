package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 发起计算的校验线程。
 * <p>
 * For each actual insured unit (welfare payer) of the launch: checks that a calculation can start for the period,
 * creates the payer's task of the period (hcsi_sinsurtask) or takes the one there is, and counts the payer as
 * success or fail in the HRAppCache "socialCalParam_" + uuid that the wait page watches, after calType "2" and the tasks
 * to calculate so far (calTaskIdList); the reasons go to SinSurCalLaunchMsgHelper. It then puts the task counters,
 * saves the user's selection for the next launch, and runs the calculation of the tasks. Each task taken is locked
 * for the launch (donothing_launchcal) until its calculation ends.
 */
public class SocialInsuranceCalCheckThread implements Runnable {
    public static final String CAL_TYPE_LAUNCH = "2";
    public static final String OP_LAUNCH_CAL = "donothing_launchcal";
    public static final String LAST_SELECTION_KEY = "LaunchCalculatePluginLastSelection";
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private final String cacheUUID;
    private final long periodId;
    private final Set<Long> welfarePayerIds;
    private final Set<Long> welfareTypeIds;
    private final RequestContext requestContext;
    private final DynamicObject launchDataEntity;
    private final Map<Long, Collection<Long>> companySpecialFilesMap;

    /**
     * @param companySpecialFilesMap payer id to further insured files to calculate in that payer's task; may be null
     */
    public SocialInsuranceCalCheckThread(String cacheUUID, long periodId, Set<Long> welfarePayerIds,
            Set<Long> welfareTypeIds, RequestContext requestContext, DynamicObject launchDataEntity,
            Map<Long, Collection<Long>> companySpecialFilesMap) {
        this.cacheUUID = cacheUUID;
        this.periodId = periodId;
        this.welfarePayerIds = welfarePayerIds;
        this.welfareTypeIds = welfareTypeIds;
        this.requestContext = requestContext;
        this.launchDataEntity = launchDataEntity;
        this.companySpecialFilesMap = companySpecialFilesMap;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("calType", CAL_TYPE_LAUNCH);
        DynamicObject period = new HRBaseServiceHelper("sitbs_sinsurperiod")
            .loadDynamicObject(new QFilter[]{new QFilter("id", "=", periodId)});
        String periodName = period == null ? String.valueOf(periodId) : period.getString("name");
        Map<Long, Collection<Long>> taskFiles = new LinkedHashMap<>();
        int success = 0;
        int fail = 0;
        for (Long payerId : welfarePayerIds) {
            String error = checkPayer(payerId, periodName, taskFiles);
            if (error == null) {
                success++;
            } else {
                SinSurCalLaunchMsgHelper.addMessage(cacheUUID, error);
                fail++;
            }
            appCache.put("calTaskIdList", new ArrayList<>(taskFiles.keySet()));
            appCache.put("successCount", success);
            appCache.put("failCount", fail);
        }
        List<Long> taskIds = new ArrayList<>(taskFiles.keySet());
        appCache.put("totalTaskCount", welfarePayerIds.size());
        appCache.put("successTaskCount", success);
        appCache.put("failTaskCount", fail);
        SITAppCache.get(cacheUUID).put("calType", CAL_TYPE_LAUNCH);
        saveLastSelection();
        if (!taskIds.isEmpty()) {
            new SocialInsuranceCalService().calculate(cacheUUID, CAL_TYPE_LAUNCH, taskFiles, welfareTypeIds);
        }
    }

    /** Checks one payer and adds its task with the files to calculate; returns the reason it cannot, or null. */
    private String checkPayer(Long payerId, String periodName, Map<Long, Collection<Long>> taskFiles) {
        DynamicObject payer = new HRBaseServiceHelper("sitbs_welfarepayer")
            .loadDynamicObject(new QFilter[]{new QFilter("id", "=", payerId)});
        if (payer == null) {
            return HCSIErrInfoEnum.CAL_LAUNCH_PAYER_NOT_EXIST.getErrInfo();
        }
        String payerName = payer.getString("name");
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter[]{new QFilter("welfarepayer", "=", payerId),
            new QFilter("sinsurperiod", "=", periodId)});
        if (task != null && "C".equals(task.getString("status"))) {
            return HCSIErrInfoEnum.CAL_LAUNCH_TASK_AUDITED.getErrInfo(payerName, periodName, task.getString("number"));
        }
        Set<Long> fileIds = new LinkedHashSet<>();
        QFilter fileFilter = new QFilter("welfarepayer", "=", payerId).and("status", "=", "C");
        BaseDataHisHelper.addHisCurrFilter(fileFilter);
        for (DynamicObject file : new HRBaseServiceHelper("hcsi_sinsurfile").queryOriginalCollection("id", fileFilter.toArray())) {
            fileIds.add(file.getLong("id"));
        }
        if (companySpecialFilesMap != null && companySpecialFilesMap.get(payerId) != null) {
            fileIds.addAll(companySpecialFilesMap.get(payerId));
        }
        if (fileIds.isEmpty()) {
            return HCSIErrInfoEnum.CAL_LAUNCH_NO_FILE.getErrInfo(payerName);
        }
        if (task != null && !MutexServiceHelper.require("hcsi_sinsurtask", task.getString("id"), OP_LAUNCH_CAL).isSuccess()) {
            return HCSIErrInfoEnum.CAL_LAUNCH_TASK_LOCKED.getErrInfo(payerName, task.getString("number"));
        }
        if (task == null) {
            task = TASK_HELPER.generateEmptyDynamicObject();
            task.set("number", periodName + "-" + payer.getString("number"));
            task.set("name", payerName + periodName);
            task.set("welfarepayer", payerId);
            task.set("sinsurperiod", periodId);
            task.set("org", payer.getLong("org.id"));
            task.set("status", "A");
            task.set("calstatus", "0");
            task.set("creator", requestContext.getCurrUserId());
        }
        DynamicObjectCollection types = task.getDynamicObjectCollection("mulwelfaretype");
        types.clear();
        for (Long typeId : welfareTypeIds) {
            types.addNew().set("fbasedataid_id", typeId);
        }
        boolean isNew = task.getPkValue() == null;
        TASK_HELPER.save(new DynamicObject[]{task});
        if (isNew) {
            MutexServiceHelper.require("hcsi_sinsurtask", task.getString("id"), OP_LAUNCH_CAL);
        }
        taskFiles.put(task.getLong("id"), fileIds);
        return null;
    }

    /** The period, welfare types and payers of this launch, read back when the user next opens the dialog. */
    private void saveLastSelection() {
        LaunchCalculateVo vo = new LaunchCalculateVo();
        DynamicObject period = launchDataEntity.getDynamicObject("sinsurperiod");
        vo.setPeriodId(period == null ? periodId : period.getLong("id"));
        vo.setWelfareTypes(new HashSet<>(welfareTypeIds));
        vo.setWelfarePayers(new HashSet<>(welfarePayerIds));
        UserConfigServiceHelper.setSetting(requestContext.getCurrUserId(), LAST_SELECTION_KEY,
            SerializationUtils.toJsonString(vo));
    }
}
