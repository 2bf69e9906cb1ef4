// Small working replacement of the SIT calculation application's base-calculation service: each file's base per
// insurance type is its declared wage (hcsi_sinsurfile.salary) held within the lower and upper limits that the file's
// standard (sitbs_sinsurstd, entry rows {welfaretype, lowerlimit, upperlimit}) sets for the type.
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
     * base), errMsg (JSON text, file id to message; absent when every file was calculated) and startdate.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> baseCalService(Map<String, Object> params) {
        Date startDate = (Date) params.get("startDate");
        long payerId = ((Number) params.get("welfarepayerId")).longValue();
        List<Long> typeIds = (List<Long>) params.get("sinsurtypeIds");
        Map<Long, Object> data = new LinkedHashMap<>();
        Map<String, String> errors = new LinkedHashMap<>();
        boolean hasRule = !BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(payerId), startDate).isEmpty();
        for (Long fileId : (List<Long>) params.get("fileIds")) {
            String error = hasRule ? null : ResManager.loadKDString("缴纳单位在基数生效日期没有基数计算规则。", "SocInsuranceCalService_0", "sit-sitcs");
            Map<Long, Map<Long, BigDecimal>> bases = new LinkedHashMap<>();
            DynamicObject file = Store.find("hcsi_sinsurfile", fileId);
            if (error == null && (file == null || file.get("salary") == null)) {
                error = ResManager.loadKDString("档案没有申报工资。", "SocInsuranceCalService_1", "sit-sitcs");
            }
            for (Long typeId : typeIds) {
                if (error != null) {
                    break;
                }
                DynamicObject limit = limitOf(Store.find("sitbs_sinsurstd", file.getLong("sinsurstd")), typeId);
                if (limit == null) {
                    error = ResManager.loadKDString("社保标准没有险种{0}的基数上下限。", "SocInsuranceCalService_2", "sit-sitcs", typeId);
                    break;
                }
                BigDecimal base = file.getBigDecimal("salary").max(limit.getBigDecimal("lowerlimit"))
                    .min(limit.getBigDecimal("upperlimit")).setScale(2, RoundingMode.HALF_UP);
                Map<Long, BigDecimal> attrs = new LinkedHashMap<>();
                attrs.put(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), base);
                attrs.put(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(), base);
                bases.put(typeId, attrs);
            }
            if (error == null) {
                data.put(fileId, bases);
            } else {
                errors.put(String.valueOf(fileId), error);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("errMsg", errors.isEmpty() ? null : JSON.toJSONString(errors));
        result.put("startdate", startDate);
        return result;
    }

    private static DynamicObject limitOf(DynamicObject standard, Long typeId) {
        if (standard != null) {
            for (DynamicObject row : standard.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("welfaretype") == typeId) {
                    return row;
                }
            }
        }
        return null;
    }
}
