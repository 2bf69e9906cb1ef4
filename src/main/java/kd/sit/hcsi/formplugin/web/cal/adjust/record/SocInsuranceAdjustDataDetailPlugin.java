/*
 * Shows the change history of one social insurance adjustment record in a read-only form. The
 * record id comes from a custom parameter keyed by "id" plus the parent page id, which is the key
 * the adjustment list uses when it opens this form. beforeBindData queries the history rows and
 * passes them to createEntryEntity, which rebuilds the "entryentity" grid before the view is
 * refreshed.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

public final class SocInsuranceAdjustDataDetailPlugin extends SITBaseFormPlugin {
    @Override
    public void beforeBindData(EventObject event) {
        // 根据调整数据ID查询调整数据记录
        IFormView iFormView = this.getView();
        // The key must match the one the opener used; a mismatch yields null, and the form then
        // binds with no rows and keeps its default status.
        String parentPageId = iFormView.getFormShowParameter().getParentPageId();
        Long adjustDataId = iFormView.getFormShowParameter().getCustomParam("id" + parentPageId);
        if (adjustDataId == null) {
            return;
        }
        // Switching to VIEW only happens once an id is present, so the history cannot be edited.
        getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        String selectInfo = "entryentity.insuranceitem.id, entryentity.oldvalue, entryentity.newvalue, entryentity.operator.id, entryentity.operatetime,entryentity.oldvalueisnull";
        List<DynamicObject> adjustDataRecordEntryEntity =
                AdjustDataHelper.queryAdjustDataDetailRecord(selectInfo, AdjustDataHelper.getAdjustDataDetailRecordQFilter(adjustDataId));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is filled between beginInit and endInit so the rows load as initial data, and
        // updateView is needed afterwards for the grid to show them.
        model.beginInit();
        // 单据体赋值
        createEntryEntity(adjustDataRecordEntryEntity);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void createEntryEntity(List<DynamicObject> adjustDataRecordEntryEntity) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 删除单据体数据
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < adjustDataRecordEntryEntity.size(); i++) {
            // 险种赋值
            vs.set("insuranceitem", adjustDataRecordEntryEntity.get(i).getLong("entryentity.insuranceitem.id"), i);
            Object oldValue = adjustDataRecordEntryEntity.get(i).get("entryentity.oldvalue");
            boolean oldValueIsNull = adjustDataRecordEntryEntity.get(i).getBoolean("entryentity.oldvalueisnull");
            // The flag decides whether the old value is shown, so a record with no prior value
            // leaves the cell blank instead of showing whatever the oldvalue column holds.
            if (!oldValueIsNull) {
                // 旧值不为空时才填充旧值
                vs.set("oldvalue", oldValue, i);
            }
            vs.set("newvalue", adjustDataRecordEntryEntity.get(i).getBigDecimal("entryentity.newvalue"), i);
            // 操作人赋值
            vs.set("operator", adjustDataRecordEntryEntity.get(i).getLong("entryentity.operator.id"), i);
            // 操作时间赋值
            vs.set("operatetime", adjustDataRecordEntryEntity.get(i).getDate("entryentity.operatetime"), i);
        }
        // All staged rows are created in a single call after the loop.
        model.batchCreateNewEntryRow("entryentity", vs);
    }
}
