/*
 * Drives a page that shows one social insurance file and hosts its editing pages as embedded
 * forms. On binding, it loads the file named by the sinsur_file_id parameter, records its status
 * and sets the toolbar buttons to match. Each embedded form inherits the host's custom parameters,
 * has its page id stored in the page cache under pageids, and gets an anchor entry. Submit,
 * unsubmit and validate are relayed to the embedded hcsi_sinsurfile view inside a transaction. A
 * successful run triggers refresh, which reloads the status and sets the isOnlyView parameter.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.hrperson.EmployeeHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 参保档案基本信息页面插件
 */
public final class SinsurFileBasePlugin extends SITBaseFormPlugin implements EmbedFormListener, SinsurFileConstants {

    /**
     * 提交按钮
     */
    private static final String BAR_SUBMIT = "bar_submit";
    /**
     * 撤回按钮
     */
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    /**
     * 校验按钮
     */
    private static final String BTN_VALIDATE = "validatemap";
    /**
     * 提交操作
     */
    private static final String OP_SUBMIT = "donothing_submit";
    /**
     * 撤回全部操作
     */
    private static final String OP_UNSUBMIT = "donothing_unsubmit";
    /**
     * 校验全部操作
     */
    private static final String OP_AUDIT = "donothing_validate";
    /**
     * 刷新按钮
     */
    private static final String BTN_REFRESH = "donothing_refresh";
    /**
     * 关闭全部按钮
     */
    private static final String OP_CLOSE = "donothing_close";
    /**
     * 所有编辑页面
     */
    private static final String[] ALL_EDIT_PAGES = {
        "hcsi_sinsurfile"
    };
    /**
     * Log对象
     */
    private static final Log log = LogFactory.getLog(SinsurFileBasePlugin.class);

    @Override
    public void beforeBindData(EventObject args) {
        /* 设置参保档案基本信息 */
        Long fileId = this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        // The file id comes from the custom parameter sinsur_file_id, which the opener of this
        // page supplies.
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject fileDy =
            fileHelper.loadDynamicObject(new QFilter("id", "=", fileId));
        // A deleted file shows an error and stops here, so the status parameter, button visibility
        // and sinsurfile model value are all left unset.
        if (fileDy == null) {
            this.getView().showErrorNotification(HCSIErrInfoEnum.FILE_HAD_BEEN_DELETED.getErrInfo());
            return;
        }

        // 获得状态
        String status = fileDy.getString("status");
        this.getView().getFormShowParameter().setCustomParam("status", status);
        // Writing status into the show parameter and then caching it keeps the change for later
        // requests; embedded forms shown afterwards also copy it in beforeShowEmbedForm.
        this.getView().cacheFormShowParameter();
        // 基于状态设置字段
        setFieldVisibleBaseOnStatus(status);
        // The model field is set before the position check. That check only shows an error, so a
        // file whose employee has no primary position still opens normally.
        this.getModel().setValue("sinsurfile", fileId);

        // 校验人员-组织对应信息
        checkPrimayEmpposorgrel(fileDy);
    }


    /**
     * 嵌入表单时实现自定义插值
     *
     * @param event 事件
     */
    @Override
    public void beforeShowEmbedForm(final BeforeShowEmbedFormEvent event) {
        // 默认增加相同的过滤和其他信息
        FormShowParameter parameter = event.getShowParameter();
        EmbedForm embedForm = (EmbedForm)event.getSource();
        String embedFormKey = embedForm.getKey();
        String refFormNumber = embedForm.getRefFormNumber();
        // Without a show parameter there is nothing to fill, so this embedded form gets no copied
        // parameters, no cached page id and no anchor entry.
        if (parameter == null) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
            // Host parameters are copied only where the embedded form has no value of its own, so
            // a key already set on the embedded form wins over the host's value with the same
            // name.
            if (!parameter.getCustomParams().containsKey(customParam.getKey())) {
                parameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
            }
        }
        // 如果基础数据类型
        if (!"DynamicFormModel".equals(embedForm.getRefModelType())) {
            // When the referenced model type is anything other than DynamicFormModel, the join
            // field names the link property. For example, a join field of employee.id becomes
            // employee, and then the host's employeeId parameter is passed on as customerKeyValue.
            String mainPropKey =
                String.valueOf(embedForm.getJoinRightField()).replace(".id", "");
            parameter.getCustomParams().put("customerKeyProp", mainPropKey);
            if ("employee".equals(mainPropKey)) {
                parameter.getCustomParams().put("customerKeyValue", customParams.get("employeeId"));
            }
        }

        // 缓存嵌入表单pageid
        setEmbedFormPageIdToPageCache(refFormNumber, parameter.getPageId());
        // 动态新增锚点
        addItemToAnchorctrol(refFormNumber, embedFormKey, embedForm.getName().getLocaleValue());
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For refresh, the file is reloaded first, so a file deleted in the meantime cancels the
        // refresh with an error instead of leaving stale data on screen.
        if ("refresh".equals(operateKey)) {
            // 获取参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 获取参保档案
            DynamicObject sinSurFile = loadSinSurFile(formShowParameter);

            // 校验当前加载的档案是否被删除
            if (sinSurFile == null) {
                getView().showErrorNotification(HCSIErrInfoEnum.FILE_HAD_BEEN_DELETED.getErrInfo());
                args.setCancel(true);
                return;
            }
            // 设置当前状态
            String status = sinSurFile.getString("status");
            // The status is stored under both status and mainStatus on the same show parameter
            // object.
            formShowParameter.setCustomParam("status", status);
            this.getView().getFormShowParameter().setCustomParam("mainStatus", status);
            // isOnlyView becomes true when the adjustTmp parameter is the string true or the
            // status is B or E. For example, status A with no adjustTmp gives false.
            if ("true".equals(formShowParameter.getCustomParam("adjustTmp"))
                || "B".equals(status) || "E".equals(status)) {
                formShowParameter.setCustomParam("isOnlyView", "true");
            } else {
                formShowParameter.setCustomParam("isOnlyView", "false");
            }
        } else if (OP_SUBMIT.equals(operateKey)) {
            // 提交前，判断子页签是否保存
            Map<String, IFormView> childFormView = getChildFormView();
            // Submit is blocked while any embedded editing page is not in VIEW status, unless the
            // page cache holds the confirm_continue_result flag with value 1.
            List<String> unSavedPage = unSavedPage(childFormView);
            if (!CollectionUtils.isEmpty(unSavedPage)) {
                Object confirmContinueResult =
                    this.getView().getPageCache().get("confirm_continue_result");
                if ("1".equals(confirmContinueResult)) {
                    // The flag is removed as soon as it is used, so it lets exactly one submit
                    // through and the next submit is checked again.
                    this.getView().getPageCache().remove("confirm_continue_result");
                } else {
                    args.setCancel(true);
                    // Unsaved page codes are turned into captions by getPageName and joined with
                    // the separator from COMMON_CHINA_COMMA. The joined names fill the tip
                    // message.
                    String pageNames = unSavedPage.stream().map(this::getPageName)
                        .collect(Collectors.joining(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo()));
                    this.getView()
                        .showTipNotification(getTipNotification(formOperate.getOperateName().getLocaleValue(), pageNames));
                }

            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 确认消息框
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            // Any answer other than Yes leaves the earlier operation cancelled and the flag unset.
            return;
        }
        // 如果是继续操作的确认，记录结果并重新执行操作
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A callback id of confirm_continue: followed by an operation key names the operation to
        // rerun. For example, confirm_continue:donothing_submit yields donothing_submit. The flag
        // is stored before invokeOperation so that beforeDoOperation sees it on the rerun.
        if (callBackId.startsWith("confirm_continue:")) {
            String operateKey = callBackId.substring("confirm_continue:".length());
            this.getView().getPageCache().put("confirm_continue_result", "1");
            this.getView().invokeOperation(operateKey);
        }
    }

    /**
     * 校验主任职
     *
     * @param fileDy 参保档案动态对象
     */
    private void checkPrimayEmpposorgrel(final DynamicObject fileDy) {
        // 查询人员最新任职记录
        long employeeId = fileDy.getLong("employee.id");
        String selectFields = "id,employee,startdate,createtime,iscurrentdata";
        // The query returns the employee's records that pass EmployeeHelper's latest-record
        // filter, newest start date first. The method only tests whether the array is empty and,
        // if so, shows an error without stopping the page.
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        QFilter empPostLatestRecordFilter = EmployeeHelper.getEmpposLatestRecordFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_empposorgrel");
        DynamicObject[] experiencesByPersonId = serviceHelper.load(selectFields,
            new QFilter[] {filter, empPostLatestRecordFilter}, "startdate desc");
        if (ArrayUtils.isEmpty(experiencesByPersonId)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("档案对应人员无主任职，请及时修改。",
                    "SinsurFileBasePlugin_8", "sit-hcsi-formplugin", new Object[0]));
        }
    }

    /**
     * 基于状态设置字段
     *
     * @param status 档案状态
     */
    private void setFieldVisibleBaseOnStatus(String status) {

        // Status A shows only submit; B shows unsubmit and validate; C and E hide all three. Any
        // other code leaves the buttons as the form defines them.
        switch (status) {
            case "A" :
                this.getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            case "B" :
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.TRUE, BTN_VALIDATE);
                break;
            case "C" :
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            case "E" :
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            default :
                break;
        }
    }

    /**
     * Page names fill {0} and the operation name fills {1}, giving a message that the listed pages
     * are unsaved and the operation cannot run.
     */
    private String getTipNotification(final String operateName, final String pageNames) {
        return ResManager.loadKDString("{0}页面没有保存，不能进行{1}操作。",
            "SinsurFileBasePlugin_5", "sit-hcsi-formplugin", new Object[] {pageNames, operateName});
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        Map<String, IFormView> childViewMap = getChildFormView();
        // Toolbar keys map onto operations of the embedded file view: donothing_submit runs
        // submit, donothing_unsubmit runs unsubmit and donothing_validate runs audit. Refresh and
        // close run on this host view.
        switch (opKey) {
            case OP_SUBMIT :
                invokeFileOp(childViewMap, "submit");
                break;
            case OP_UNSUBMIT :
                invokeFileOp(childViewMap, "unsubmit");
                break;
            case OP_AUDIT :
                invokeFileOp(childViewMap, "audit");
                break;
            case BTN_REFRESH :
                this.getView().invokeOperation("refresh");
                break;
            case OP_CLOSE :
                this.getView().invokeOperation("close");
                break;
            default :
                break;
        }
    }

    /**
     * 获取参保档案动态对象
     *
     * @param formShowParameter 表单参数
     * @return 参保档案动态对象
     */
    private DynamicObject loadSinSurFile(final FormShowParameter formShowParameter) {
        // 1.获取参保档案Id
        long fileId = (Long)formShowParameter.getCustomParam("sinsur_file_id");
        // 2.查询参保档案
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        // Returns null when no file with this id exists, which beforeDoOperation treats as a
        // deleted file.
        return fileHelper.loadDynamicObject(qFilter);
    }

    /**
     * 在事务中调用参保档案页面的操作
     *
     * @param childViewMap 子页面map
     * @param opName       操作
     */
    private void invokeFileOp(final Map<String, IFormView> childViewMap, final String opName) {

        IFormView fileView = childViewMap.get("hcsi_sinsurfile");
        // With no embedded hcsi_sinsurfile view open, the operation is skipped silently and no
        // refresh follows.
        if (null == fileView) {
            return;
        }
        boolean isOpSuccess = true;

        // TX.required runs the child operation within a transaction. A failed result or an
        // exception marks that transaction for rollback before the handle closes.
        try (TXHandle txHandle = TX.required()) {
            // 调用参保档案页面的操作
            try {
                OperationResult operationResult = fileView.invokeOperation(opName);
                if (!operationResult.isSuccess()) {
                    isOpSuccess = false;
                    txHandle.markRollback();
                    getView().showOperationResult(operationResult);
                } else if (operationResult.isShowMessage() && operationResult.getMessage() != null) {
                    getView().showOperationResult(operationResult);
                }
            } catch (Exception e) {
                // Any exception is logged and reported as a generic failure notification instead
                // of propagating to the caller.
                log.info("failure of submit file -> error message : ", e);
                getView().showErrorNotification(ResManager.loadKDString("操作失败。", "SinsurFileBasePlugin_0",
                    "swc-hsas-formplugin", new Object[0]));
                isOpSuccess = false;
                txHandle.markRollback();
            }
        } finally {
            // The refresh in finally runs only after success, so a failed operation leaves the
            // displayed status unchanged.
            if (isOpSuccess) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 获取未保存的页面编码
     *
     * @param childViewMap 编码与视图的映射
     */
    private List<String> unSavedPage(final Map<String, IFormView> childViewMap) {
        List<String> unsavedPages = new ArrayList<>(10);
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            // Any status other than VIEW, such as EDIT or ADDNEW, counts as unsaved. The list
            // keeps the iteration order of the given map.
            if (viewStatus != OperationStatus.VIEW) {
                unsavedPages.add(pageNumber);
            }
        });
        return unsavedPages;
    }

    /**
     * 获取子页面视图
     */
    @SuppressWarnings("unchecked")
    private Map<String, IFormView> getChildFormView() {
        SITPageCache pageCache = new SITPageCache(this.getView());
        // The pageids map is filled by setEmbedFormPageIdToPageCache as embedded forms are shown.
        // Only codes in ALL_EDIT_PAGES are looked up, in array order kept by the LinkedHashMap,
        // and a code whose view is no longer available is left out.
        Map<String, String> pageIdMap =
            (Map<String, String>)pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new LinkedHashMap<>();
        for (String pageNumber : ALL_EDIT_PAGES) {
            IFormView baseView = getView().getView(pageIdMap.get(pageNumber));
            if (baseView != null) {
                childViewMap.put(pageNumber, baseView);
            }
        }
        return childViewMap;
    }

    /**
     * 嵌入表单pageid存进pagecache
     *
     * @param pageNumber 页面编码
     * @param pageId     页面id
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setEmbedFormPageIdToPageCache(final String pageNumber, final String pageId) {
        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, String> pageIds =
            (Map<String, String>)pageCache.get("pageids", Map.class);
        // The first embedded form starts a new map and later ones add to it. A form shown again
        // replaces its old page id under the same form number.
        if (pageIds == null) {
            pageIds = new HashMap<>();
        }
        pageIds.put(pageNumber, pageId);
        pageCache.put("pageids", pageIds);
    }

    /**
     * 增加锚点动态控件
     *
     * @param formNumber 菜单编码
     * @param formKey    菜单键
     * @param caption    菜单名称
     */
    @SuppressWarnings("unchecked")
    private void addItemToAnchorctrol(final String formNumber, final String formKey, final String caption) {
        // 汇总页面不添加锚点
        if ("hcsi_sinsurfile_summary".equals(formNumber)) {
            return;
        }
        // The anchor list lives as JSON in the page cache under anchorctrol_items, so entries
        // added for earlier embedded forms survive between requests.
        String anchorCache = this.getPageCache().getBigObject("anchorctrol_items");
        List<AnchorItems> items;
        if (HRStringUtils.isEmpty(anchorCache)) {
            items = new ArrayList<>(10);
        } else {
            items = SerializationUtils.fromJsonStringToList(anchorCache, AnchorItems.class);
        }
        // 为空则初始化
        if (items == null) {
            items = new ArrayList<>(0);
        }
        // 防止锚点添加重复项
        boolean isExist = items.stream().anyMatch(item -> item.getTarget().equals(formKey));
        if (isExist) {
            return;
        }
        AnchorItems anchorItems = new AnchorItems();
        anchorItems.setTarget(formKey);
        anchorItems.setCaption(caption);
        items.add(anchorItems);
        // 直接对拿到的列表进行操作
        AnchorControl anchorControl = this.getView().getControl("anchorcontrolap");
        if (anchorControl != null) {
            // The whole accumulated list, not just the new item, is passed to addItems each time.
            anchorControl.addItems(items);
        }
        // 再保证放进去
        this.getPageCache().putBigObject("anchorctrol_items", SerializationUtils.toJsonString(items));
    }

    /**
     * 根据页面编码获取页面名称
     *
     * @param entityNumber 页面编码
     * @return 页面名称
     */
    private String getPageName(final String entityNumber) {
        String pageName = "";
        // Captions come from the controls of the hcsi_filebase form metadata, matched by control
        // key against the page code; the metadata is read again on every call. An unmatched code
        // yields an empty string and shows as a blank name in the tip.
        FormMetadata formmeta = (FormMetadata)MetadataDao.readBaseMeta(
            MetadataDao.getIdByNumber("hcsi_filebase", MetaCategory.Form), MetaCategory.Form);
        for (ControlAp<?> item : formmeta.getItems()) {

            if (entityNumber.equals(item.getKey())) {
                pageName = item.getName().getLocaleValue();
                break;
            }
        }

        return pageName;
    }

}
