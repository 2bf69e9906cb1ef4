/*
 * Edits a single social insurance repay record. New records are tagged with data source
 * formcreate. The sinsurfile lookup is limited to current-version files with status C, plus
 * permission conditions for hcsi_sinsurrepaydet. Choosing a file copies its org, employee and
 * welfare payer into the record, and clearing the file clears all three. Records opened with
 * iscopy true start with the changed flag cleared.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 社保补缴单据表单插件
 */

public final class SinSurRePayDetEditPlugin extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit sinsurfileEdit = getView().getControl("sinsurfile");
		sinsurfileEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("datasource", "formcreate");
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
		// The custom param is cast to Boolean, so when present it must be a Boolean.
		if (isCopy != null && (Boolean) isCopy) {
			getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
		switch (fieldKey) {
		case "sinsurfile":
			QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
			// Both conditions must hold, and addAuthorFilter then extends this same filter object.
			qFilter.and("status", "=", "C");
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7type", "1");
			String checkRightAppId = SITPermissionServiceHelper.getCheckRightAppId(getView(),
					"2AXKDRPJUQ77");
			SinSurRePayDetServiceHelper.addAuthorFilter("hcsi_sinsurrepaydet", checkRightAppId, qFilter);
			customQFilters.add(qFilter);
			break;
		default:
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("sinsurfile".equals(e.getProperty().getName())) {
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject newFile = (DynamicObject) changeData.getNewValue();
			// Clearing the file also clears all three copied fields, so they never point at a file
			// that is no longer chosen.
			if (newFile != null) {
				setFieldFromFile(newFile, "org");
				setFieldFromFile(newFile, "employee");
				setFieldFromFile(newFile, "welfarepayer");
			} else {
				getModel().setValue("org", null);
				getModel().setValue("employee", null);
				getModel().setValue("welfarepayer", null);
			}
		}
	}

	private void setFieldFromFile(DynamicObject file, String fieldKey) {
		DynamicObject fieldObj = file.getDynamicObject(fieldKey);
		// Stores the id of the file's related record, or null when the file has none.
		getModel().setValue(fieldKey, fieldObj != null ? fieldObj.getLong("id") : null);
	}
}
