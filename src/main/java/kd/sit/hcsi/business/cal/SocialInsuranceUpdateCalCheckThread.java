package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * 更新计算的校验线程：逐个校验已有的社保任务能否重新计算（任务存在且未关闭），
 * 把进度、提示信息和需要下发计算的任务写入缓存 socialCalParam_&lt;cacheUUID&gt;，未通过的任务释放更新计算的锁。
 */
public class SocialInsuranceUpdateCalCheckThread implements Runnable {
    /** calType of an update calculation (launch is "2", person recalculation "5"). */
    public static final String CAL_TYPE_UPDATE = "1";
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private final String cacheUUID;
    private final List<Long> taskIds;
    private final RequestContext ctx;
    private final Map<Long, Collection<Long>> taskAndSpecialFileBoIds;

    public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> taskIds, RequestContext ctx,
        Map<Long, Collection<Long>> taskAndSpecialFileBoIds) {
        this.cacheUUID = cacheUUID;
        this.taskIds = new ArrayList<>(taskIds);
        this.ctx = ctx;
        this.taskAndSpecialFileBoIds = taskAndSpecialFileBoIds;
    }

    @Override
    public void run() {
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
        cache.put("calType", CAL_TYPE_UPDATE);
        cache.put("totalTaskCount", taskIds.size());
        List<Long> calTaskIdList = new ArrayList<>();
        int fail = 0;
        for (Long taskId : taskIds) {
            String error = check(taskId);
            if (error == null) {
                calTaskIdList.add(taskId);
            } else {
                fail++;
                SinSurCalLaunchMsgHelper.addMessage(cacheUUID, error);
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_updatecal");
            }
            cache.put("successCount", calTaskIdList.size());
            cache.put("failCount", fail);
        }
        cache.put("successTaskCount", calTaskIdList.size());
        cache.put("failTaskCount", fail);
        cache.put("calTaskIdList", calTaskIdList);
    }

    /** Why the task cannot be calculated again, or null. */
    private String check(Long taskId) {
        List<DynamicObject> tasks = TASK_HELPER.queryOriginalCollection("number,taskstatus",
            new QFilter[]{new QFilter("id", "=", taskId)});
        if (tasks.isEmpty()) {
            return ResManager.loadKDString("社保任务已被删除，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_0",
                "sit-hcsi-business");
        }
        if (SocialInsuranceCalService.TASK_STATUS_CLOSED.equals(tasks.get(0).getString("taskstatus"))) {
            return ResManager.loadKDString("社保任务{0}已关闭，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_1",
                "sit-hcsi-business", tasks.get(0).getString("number"));
        }
        return null;
    }
}
