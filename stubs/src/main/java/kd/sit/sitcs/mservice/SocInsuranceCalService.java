// Small working replacement of the SIT calculation application's base-calculation service: each file's employee and
// company base per insurance type is its declared wage (hcsi_sinsurfile.salary) held within the lower and upper limits
// that the file's standard (sitbs_sinsurstd: entry rows {welfaretype, insurtypeattr, value, bsed, bsled}) sets on the date.
package kd.sit.sitcs.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

public class SocInsuranceCalService {
    /**
     * params: fileIds, welfarepayerId, sinsurtypeIds, startDate. Returns data (file id to type id to attribute id to
     * base; absent when no file was calculated), errMsg (JSON text, file id to message; absent when every file was
     * calculated) and startdate.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> baseCalService(Map<String, Object> params) {
        Date startDate = (Date) params.get("startDate");
        long payerId = ((Number) params.get("welfarepayerId")).longValue();
        Map<Long, Object> data = new LinkedHashMap<>();
        Map<String, String> errors = new LinkedHashMap<>();
        boolean hasRule = !BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(payerId), startDate).isEmpty();
        for (Long fileId : (List<Long>) params.get("fileIds")) {
            DynamicObject file = Store.find("hcsi_sinsurfile", fileId);
            Map<Long, Map<Long, BigDecimal>> bases = new LinkedHashMap<>();
            String error = null;
            if (!hasRule) {
                error = ResManager.loadKDString("缴纳单位在基数生效日期没有基数计算规则。", "SocInsuranceCalService_0", "sit-sitcs");
            } else if (file == null || file.get("salary") == null) {
                error = ResManager.loadKDString("档案没有申报工资。", "SocInsuranceCalService_1", "sit-sitcs");
            }
            for (Long typeId : (List<Long>) params.get("sinsurtypeIds")) {
                if (error != null) {
                    break;
                }
                Map<Long, BigDecimal> limits = limits(Store.find("sitbs_sinsurstd", file.getLong("sinsurstd")), typeId, startDate);
                if (limits.size() < 4) {
                    error = ResManager.loadKDString("社保标准在基数生效日期没有险种{0}的基数上下限。", "SocInsuranceCalService_2", "sit-sitcs", typeId);
                    break;
                }
                Map<Long, BigDecimal> attrs = new LinkedHashMap<>();
                attrs.put(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), within(file.getBigDecimal("salary"),
                    limits.get(InsurTypeAttrEnum.BOTTOM_BASE_OF_EMPLOYEE.getId()), limits.get(InsurTypeAttrEnum.TOP_BASE_OF_EMPLOYEE.getId())));
                attrs.put(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(), within(file.getBigDecimal("salary"),
                    limits.get(InsurTypeAttrEnum.BOTTOM_BASE_OF_COMPANY.getId()), limits.get(InsurTypeAttrEnum.TOP_BASE_OF_COMPANY.getId())));
                bases.put(typeId, attrs);
            }
            if (error == null) {
                data.put(fileId, bases);
            } else {
                errors.put(String.valueOf(fileId), error);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data.isEmpty() ? null : data);
        result.put("errMsg", errors.isEmpty() ? null : JSON.toJSONString(errors));
        result.put("startdate", startDate);
        return result;
    }

    private static BigDecimal within(BigDecimal wage, BigDecimal bottom, BigDecimal top) {
        return wage.max(bottom).min(top).setScale(2, RoundingMode.HALF_UP);
    }

    /** The four limit attributes of the type in force on the date: attribute id to value. */
    private static Map<Long, BigDecimal> limits(DynamicObject standard, Long typeId, Date date) {
        List<Long> limitIds = List.of(InsurTypeAttrEnum.BOTTOM_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.TOP_BASE_OF_EMPLOYEE.getId(),
            InsurTypeAttrEnum.BOTTOM_BASE_OF_COMPANY.getId(), InsurTypeAttrEnum.TOP_BASE_OF_COMPANY.getId());
        Map<Long, BigDecimal> limits = new LinkedHashMap<>();
        if (standard != null) {
            for (DynamicObject item : standard.getDynamicObjectCollection("entryentity")) {
                Date begin = item.getDate("bsed");
                Date end = item.getDate("bsled");
                if (item.getLong("welfaretype") == typeId && limitIds.contains(item.getLong("insurtypeattr"))
                    && (begin == null || !begin.after(date)) && (end == null || !end.before(date))) {
                    limits.put(item.getLong("insurtypeattr"), item.getBigDecimal("value"));
                }
            }
        }
        return limits;
    }
}
