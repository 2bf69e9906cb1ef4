package kd.sit.hcsi.business.caladjust.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;

/**
 * 社保计算明细调整服务。
 */
public final class AdjustDataService {
    private AdjustDataService() {
    }

    /**
     * The data of the adjust page: those of the details that may be adjusted (of the task, calculated, not audited),
     * in the given order, and, when there are any, the task's insurance items as the adjustable fields.
     */
    public static AdjustDataDTO getAdjustDataDTOByCalPerson(List<Object> calPersonIds, Long taskId, boolean withDataRule) {
        AdjustDataDTO dto = new AdjustDataDTO();
        if (calPersonIds.isEmpty()) {
            return dto;
        }
        Set<Long> found = new HashSet<>();
        for (DynamicObject row : AdjustDataHelper.queryCalPersonInfo("id",
                AdjustDataHelper.getCalPersonFilter(calPersonIds, taskId, withDataRule))) {
            found.add(row.getLong("id"));
        }
        for (Object id : calPersonIds) {
            if (found.contains(Long.valueOf(String.valueOf(id)))) {
                dto.getSearchedCalPersonIdLinkedSet().add(Long.valueOf(String.valueOf(id)));
            }
        }
        if (!dto.getSearchedCalPersonIdLinkedSet().isEmpty()) {
            for (InsuredStandard item : SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(taskId, false)) {
                dto.getDynamicFieldIdAndAttrMap().put(SocialInsuranceCalHelper.getColumnKey(item), item.getInsuredItemName());
            }
        }
        return dto;
    }
}
