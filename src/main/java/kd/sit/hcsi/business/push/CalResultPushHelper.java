package kd.sit.hcsi.business.push;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 计算结果推送至算薪的页面：推送设置页面与推送日志列表。
 */
public final class CalResultPushHelper {
    private CalResultPushHelper() {
    }

    /**
     * The push-start form of the given ids; on OK it returns dataIds (these ids as a JSON array), withholddate,
     * withholdtype and payrollgroup.
     */
    public static FormShowParameter getPushStartForm(List<Long> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_pushstart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("dataIds", JSON.toJSONString(ids));
        return parameter;
    }

    /** The push-log list, opened from the social-insurance application. */
    public static ListShowParameter getPushLogListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_insurpushlog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("isHsas", Boolean.FALSE);
        return parameter;
    }

    /**
     * Sorts the details into those that can be pushed (pushType 1: calculated and not pushed) or withdrawn (2: pushed),
     * added to couldPush, and the others, one message each under errInfo of the result's data.
     */
    public static ApiResult checkPushedCalPersonDys(List<Long> ids, String pushType, List<DynamicObject> couldPush, String entity) {
        List<String> errInfo = new ArrayList<>();
        for (DynamicObject detail : new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)})) {
            boolean can = "1".equals(pushType) ? "2".equals(detail.getString("calstatus")) && "notpush".equals(detail.getString("pushstatus"))
                : "pushed".equals(detail.getString("pushstatus"));
            if (can) {
                couldPush.add(detail);
            } else if ("1".equals(pushType)) {
                errInfo.add(ResManager.loadKDString("社保明细{0}未计算完成或已推送，不可推送。", "CalResultPushHelper_0", "sit-hcsi-business",
                    detail.getString("sinsurfilev.number")));
            } else {
                errInfo.add(ResManager.loadKDString("社保明细{0}未推送，不可撤回。", "CalResultPushHelper_1", "sit-hcsi-business",
                    detail.getString("sinsurfilev.number")));
            }
        }
        JSONObject data = new JSONObject();
        data.put("errInfo", errInfo);
        return ApiResult.success(data);
    }
}
