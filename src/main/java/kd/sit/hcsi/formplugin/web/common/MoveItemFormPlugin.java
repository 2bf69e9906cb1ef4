/*
 * Runs a small dialog that asks for a target row number. The field starts empty on new data, and
 * OK accepts only values from 1 to 1000. A valid value goes back to the parent as a map with
 * clickStatus "ok" and rownumber, and the dialog then closes.
 */
package kd.sit.hcsi.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public final class MoveItemFormPlugin extends AbstractBasePlugIn {

    private static final String MOVE_TO_BTN_OK        = "btnok";

    private static final String MOVE_TO_ROW_NUMBER    = "rownumber";

    private static final String MOVE_TO_BTN_CANCEL    = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{MOVE_TO_BTN_OK, MOVE_TO_BTN_CANCEL});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getView().getModel();
		model.setValue(MOVE_TO_ROW_NUMBER, null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String clickedKey = source.getKey();
		switch(clickedKey){
		case MOVE_TO_BTN_OK:
			doOkBtn();
			break;
		case MOVE_TO_BTN_CANCEL:
            this.getView().close();
			break;
		}
	}

	public void doOkBtn() {
		DynamicObject entity = this.getModel().getDataEntity();
		int rowNumber = entity.getInt(MOVE_TO_ROW_NUMBER);
        // Out-of-range input such as 0 or 1001 shows a tip and keeps the dialog open with nothing
        // returned.
        if (rowNumber < 1 || rowNumber > 1000) {
            this.getView().showTipNotification(ResManager.loadKDString("数值范围[1,1000]", "MovetoPlugin_0", "sit-hcsi-formplugin"));
            return;
        }
        // The parent receives clickStatus and rownumber; for example, entering 5 returns
        // {clickStatus=ok, rownumber=5}.
        Map<String, Object> returnData = new HashMap(4);
        returnData.put("clickStatus", "ok");
        returnData.put("rownumber", rowNumber);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
	}

}
