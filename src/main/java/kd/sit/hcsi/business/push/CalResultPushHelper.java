package kd.sit.hcsi.business.push;

import java.util.List;

import com.alibaba.fastjson.JSON;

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
}
