/*
 * Form plugin for the base calculation detail edit page that locks or unlocks each entry row's
 * employee and company pay base cells. Before binding, the whole entryentity grid is disabled when
 * writestatus is "1". After binding, the welfare type ids of all rows are collected once. A single
 * SIBaseHelper query then fetches their PAY_BASE_OF_EMPLOYEE and PAY_BASE_OF_COMPANY attribute
 * flags, and each row's two cells are enabled or disabled from those flags.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * 基数计算明细编辑页
 */
public final class BaseCalDetEdit extends AbstractFormPlugin implements BaseCalDetConstants {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setWelfareTypeInsuranceTypeAttrEnable();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String writestatus = (String)this.getModel().getValue("writestatus");
        if ("1".equals(writestatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
    }

    /**
     * Does nothing when no sinsurfile is set, so the cells keep their default state. The row index
     * is tracked by hand because setEnable addresses cells by row position, so it must advance
     * exactly once per row in collection order.
     */
    private void setWelfareTypeInsuranceTypeAttrEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject sinsurfile = (DynamicObject)this.getModel().getValue("sinsurfile");
        if (sinsurfile == null) {
            return;
        }

        Set<Long> welfareTypeIds = this.getWelfareTypeIds();
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap =
                SIBaseHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                        Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
                                InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

        int index = 0;
        for (DynamicObject entryRow : entryEntity) {
            long welfareTypeId = entryRow.getLong("welfaretype.id");
            // A welfare type missing from the query result gets both pay base cells disabled. For
            // example, a row with welfare type 5 and no map entry for 5 is locked for both the
            // employee base and the company base.
            Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            if (insuranceTypeAttrMap != null) {
                if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()});
                }

                if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()});
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()});
                this.getView().setEnable(Boolean.FALSE, index, new String[]{InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()});
            }

            index++;
        }
    }

    /**
     * A set is used so that a welfare type shared by several rows is sent to the query only once.
     */
    private Set<Long> getWelfareTypeIds() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> welfareTypeIds = new HashSet<>(entryEntity.size());
        for (DynamicObject entryRow : entryEntity) {
            welfareTypeIds.add(entryRow.getLong("welfaretype.id"));
        }

        return welfareTypeIds;
    }
}
