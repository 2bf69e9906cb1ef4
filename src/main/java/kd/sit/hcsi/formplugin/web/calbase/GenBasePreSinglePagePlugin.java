/*
 * Drives a popup that calculates the social-insurance base for a single insurance file, whose id
 * arrives as the custom parameter sinSurFileId. When data is bound, and whenever startdate or
 * matchtype changes, it picks the actual or theoretical welfare payer from the file and fills
 * basecalrule with the rule valid on the start date. The donothing_cal operation checks permission
 * and the rule, runs the base calculation synchronously, trims the result to the selected
 * insurance types, hands it to the parent view and closes. The page-cache flag continue_close lets
 * a close skip the unsaved-change prompt.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

public final class GenBasePreSinglePagePlugin extends SITBaseFormPlugin implements BeforeF7SelectListener {

    public static final String DONOTHING_CAL = "donothing_cal";

    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";

    public static final String KEY_MATCHTYPE = "matchtype";

    public static final String KEY_SINSURTYPES = "sinsurtypes";

    public static final String KEY_BASECALRULE = "basecalrule";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for F7 selection events on the multi-select insurance type field.
        MulBasedataEdit sinsurtypeEdit = getView().getControl(KEY_SINSURTYPES);
        sinsurtypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // If the file no longer loads, the page is locked read-only and the matchtype and rule
        // setup below are skipped.
        DynamicObject file = queryFile();
        if (file == null) {
            lockAndNotificateMsg();
            return;
        }

        // matchtype is shown and made mandatory only when the file's isescrowstaff flag is true.
        boolean isescrowstaff = file.getBoolean("isescrowstaff");
        ComboEdit mathtypeEdit = getControl(KEY_MATCHTYPE);
        mathtypeEdit.setMustInput(isescrowstaff);
        getView().setVisible(isescrowstaff, KEY_MATCHTYPE);

        setBaseRuleValue();
    }

    private DynamicObject queryFile() {
        // Reloads the file on every call, with no caching, and returns the first match or null
        // when no row has that id.
        Long sinSurFileId = getView().getFormShowParameter().getCustomParam("sinSurFileId");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinsurFileArr = helper.loadDynamicObjectArray(new QFilter("id", "=", sinSurFileId).toArray());
        if (sinsurFileArr != null && sinsurFileArr.length >= 1) {
            return sinsurFileArr[0];
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the continue_close prompt closes the page, and the flag is set
        // first so beforeClosed lets the close through instead of asking again.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With no flag and unsaved changes, the close is cancelled and a confirm listing the
        // changes is shown; answering Yes sets the flag and closes again.
        if (SITStringUtils.isEmpty(getPageCache().get(CALLBACKID_CONTINUE_CLOSE))) {
            if (getModel().getDataChanged()) {
                e.setCancel(true);
                BizChangedHelper.showConfirm(this, getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {

            case DONOTHING_CAL:
                // When this check returns true, the operation stops here without calculating.
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    return;
                }

                Date startDate = getModel().getDataEntity().getDate("startdate");

                DynamicObject file = queryFile();
                if (file == null) {
                    lockAndNotificateMsg();
                    return;
                }

                String matchType = getModel().getDataEntity().getString(KEY_MATCHTYPE);
                // The payer comes from welfarepayer by default, and matchtype "1" switches it to
                // welfarepayertheory; setBaseRuleValue makes the same choice, so the two must stay
                // in step.
                long welfarepayerId = file.getLong("welfarepayer.id");
                if (SITStringUtils.equals(matchType, "1")) {
                    welfarepayerId = file.getLong("welfarepayertheory.id");
                }

                // The map is keyed by payer id. An empty map means no rule is valid on the start
                // date, and the error shown depends on which match type was used.
                Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(welfarepayerId), startDate);

                if (welfarepayerRulevRel.size() < 1) {

                    if (SITStringUtils.equals(matchType, "1")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("在基数生效日期时点，根据“按理论参保单位匹配”无法找到基数计算规则。",
                                "GenBasePreSinglePagePlugin_2",
                                "sit-hcsi-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("在基数生效日期时点，根据“按实际参保单位匹配”无法找到基数计算规则。",
                                "GenBasePreSinglePagePlugin_0",
                                "sit-hcsi-formplugin", new Object[0]));
                    }

                    return;
                }

                long fileId = file.getLong("id");

                DynamicObjectCollection sinsurtypes = getModel().getDataEntity().getDynamicObjectCollection(KEY_SINSURTYPES);
                // Each row of the multi-select collection holds the chosen insurance type id in
                // fbasedataid_id.
                List<Long> sinsurtypeIds = new ArrayList<>(10);
                for (DynamicObject sinsurtype : sinsurtypes) {
                    sinsurtypeIds.add(sinsurtype.getLong("fbasedataid_id"));
                }

                // These are the service inputs: a one-element file list, the resolved payer, the
                // selected types, synchronous mode and the start date read from the model.
                Map<String, Object> params = new HashMap<>(16);
                params.put("fileIds", Collections.singletonList(fileId));
                params.put("welfarepayerId", welfarepayerId);
                params.put("sinsurtypeIds", sinsurtypeIds);
                params.put("isSync", true);
                params.put("startDate", getModel().getValue("startdate"));

                // 记录操作日志
                BaseCalHelper.addCalLog();

                // 执行基数计算
                Map<String, Object> result = (Map<String, Object>) SITMServiceUtils.invokeSITService("sitcs", "SocInsuranceCalService",
                        "baseCalService", new Object[]{params});

                if (result != null) {
                    // The data map is keyed by file id, then by insurance type id, then holds
                    // Long-to-BigDecimal values. Only the selected types are kept, in selection
                    // order. For example, with A and B selected and A, B and C returned, only A
                    // and B remain; if B is absent, only A remains.
                    Map<Long, Object> baseResultFormCalResultData = (Map<Long, Object>) result.get("data");
                    if (baseResultFormCalResultData != null) {
                        Map<Long, Map<Long, BigDecimal>> baseResultFormCalResult = (Map<Long, Map<Long, BigDecimal>>) baseResultFormCalResultData.get(fileId);
                        // 结果只要保险类别和基数值，其他不需要的剔除
                        Map<Long, Map<Long, BigDecimal>> tmpBaseMap = new LinkedHashMap<>(16);
                        for (Long sinsurtypeId : sinsurtypeIds) {
                            Map<Long, BigDecimal> attrValueMap = baseResultFormCalResult.get(sinsurtypeId);
                            if (attrValueMap != null) {
                                tmpBaseMap.put(sinsurtypeId, attrValueMap);
                            }
                        }
                        // The trimmed map replaces the original data entry, so the parent only
                        // receives the selected types.
                        result.put("data", tmpBaseMap);
                    }
                }

                // 立即计算，然后直接返回结果
                getView().returnDataToParent(result);
                //close
                getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
                // continue_close was set just before, so close() passes beforeClosed without a
                // prompt even though the model has changes; the parent view's pending actions are
                // sent along with this response.
                getView().sendFormAction(getView().getParentView());
                getView().close();
                break;

            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        switch (key) {

            // Both start date and match type feed the rule lookup, so either change recomputes
            // basecalrule.
            case "startdate": //开始时间
            case KEY_MATCHTYPE: // 匹配方式
                setBaseRuleValue();
                break;

            case KEY_SINSURTYPES:

                // A change to the insurance types is added to the tracked business-change set, so
                // it counts toward the close prompt.
                BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), Collections.singletonList(key), BizChangedHelper.OperateEnum.ADD);
                break;

            default:
                break;
        }

    }

    /**
     * Does nothing while startdate is empty. A missing or zero rule id clears basecalrule instead
     * of storing 0.
     */
    private void setBaseRuleValue() {
        Date startdate = getModel().getDataEntity().getDate("startdate");
        if (startdate == null) {
            return;
        }

        DynamicObject file = queryFile();
        if (file == null) {
            lockAndNotificateMsg();
            return;
        }
        long welfarepayerId = file.getLong("welfarepayer.id");
        String matchType = getModel().getDataEntity().getString(KEY_MATCHTYPE);
        if (SITStringUtils.equals(matchType, "1")) {
            welfarepayerId = file.getLong("welfarepayertheory.id");
        }

        Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(welfarepayerId), startdate);

        Long ruleId = welfarepayerRulevRel.get(welfarepayerId);
        if (ruleId == null || ruleId == 0) {
            getModel().setValue(KEY_BASECALRULE, null);

        } else {
            getModel().setValue(KEY_BASECALRULE, ruleId);
        }

        // Applies DELETE for basecalrule in the business-change set, the reverse of the ADD used
        // for sinsurtypes; this field is filled by code, not by user input.
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), Collections.singletonList(KEY_BASECALRULE), BizChangedHelper.OperateEnum.DELETE);
    }

    private void lockAndNotificateMsg() {
        // Shows the file-deleted error and switches the page to VIEW status, so nothing can be
        // edited or calculated.
        getView().showErrorNotification(HCSIErrInfoEnum.FILE_HAD_BEEN_DELETED.getErrInfo());
        this.getView().setStatus(OperationStatus.VIEW);
    }

}
