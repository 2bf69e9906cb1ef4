/*
 * Fills a read-only summary header for a social insurance file: name, employee number, management
 * organization, actual insured unit, place of insurance, a status badge, the portrait, and the
 * labour relation type and status. Before data binding, the plugin first attaches tooltips to the
 * three icon groups and hides the optional labels. It then loads the file record by id and writes
 * its values. Without a file id, it falls back to an assignment id and fills only the portrait and
 * labour relation. Labels hidden up front become visible only when a non-empty value is written to
 * them, so missing data leaves its row hidden.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.common.util.SITImageUrlUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

public final class SinsurFileSummaryPlugin extends SITBaseFormPlugin implements SinsurFileConstants {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileSummaryPlugin.class);

    /**
     * Properties loaded for the social insurance file.
     */
    private static final String SELECT_FILE_PROPS = "employee.id,employee.empnumber,name,status,empgroup,org,manageregion,welfarepayer.name,welfarepayer.placeofwelfare.name,assignment.id";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Tooltips are applied by replacing control metadata, so this runs before any value is
        // written to those controls.
        setTipsForPerson();
        // These labels and icon groups start hidden. setLabelValue and setLabelValueGroup show
        // them again only when they receive a non-empty value.
        getView().setVisible(Boolean.FALSE, new String[]{"laborreltype", "laborrelstatus"});
        getView().setVisible(Boolean.FALSE, new String[]{"vectorapcompany", "company","vectorapadminorg","adminorg","vectorapworkplace","workplacelabelap"});
        FormShowParameter params = this.getView().getFormShowParameter();
        // The version id is preferred, and a null or zero value falls back to the plain file id.
        // For example, a vid of 0 with a file id of 42 loads record 42.
        Long fileId = params.getCustomParam("sinsur_file_vid");
        if(fileId == null || fileId == 0 ) {
            fileId = params.getCustomParam("sinsur_file_id");
        }
        if (null != fileId) {
            DynamicObject fileDyObj = getFileObj(fileId);

            // An id with no matching record leaves every hidden label hidden and skips the status
            // badge.
            if (fileDyObj == null) {
                return;
            }

            // set field values
            setFieldValue(fileDyObj);
            // set status icon
            this.setStatusImg(fileDyObj.getString("status"));

        } else {
            // With no file id at all, only the portrait and the labour relation fields can be
            // filled from the assignment.
            Long assignmentId = params.getCustomParam("assignment.id");

            if(assignmentId != null){
                this.setFieldValueByEmployee(assignmentId);
            }
        }
    }
    private void setTipsForPerson(){
        // Each of the three icon groups gets a text tooltip holding the localized caption returned
        // by getControlName.
        String sign = "vectorapcompany";
        this.setTips(sign, getControlName(sign));
        sign = "vectorapadminorg";
        this.setTips(sign, getControlName(sign));
        sign = "vectorapworkplace";
        this.setTips(sign, getControlName(sign));
    }
    private String getControlName(String key) {
        // The map is rebuilt on every call, and a key outside the three known groups yields null.
        Map<String, String> controlNameMap = new HashMap<String, String>(16);



        String org = ResManager.loadKDString("社保公积金管理组织","SinsurFileSummaryPlugin_0","sit-hcsi-formplugin",new Object[0]);
        String welfarepayer = ResManager.loadKDString("实际参保单位","SinsurFileSummaryPlugin_1","sit-hcsi-formplugin",new Object[0]);
        String workplace = ResManager.loadKDString("参保地","SinsurFileSummaryPlugin_2","sit-hcsi-formplugin",new Object[0]);
        controlNameMap.put("vectorapadminorg", org);
        controlNameMap.put("vectorapcompany", welfarepayer);
        controlNameMap.put("vectorapworkplace",workplace);
        return controlNameMap.get(key);
    }

    private void setTips(String key, String content) {
        // A fresh VectorAp carrying only the key and a text tooltip without icon is turned into a
        // control. It is then pushed as a metadata update for the existing control with the same
        // key.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString (content));
        ctlTips.setShowIcon(false);
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(key, vectorAp.createControl());
    }
    /**
     * setting status icon
     */
    private void setStatusImg(String status) {
        // Only the badge for the matching code is made visible. Other badges are not touched, and
        // null or an unknown code shows none.
        if (null != status) {
            switch (status) {
                case "A":// saved
                    this.getView().setVisible(Boolean.TRUE, new String[] { "savelabelap" });
                    break;
                case "B":// submitted
                    this.getView().setVisible(Boolean.TRUE, new String[] { "submitlabelap" });
                    break;
                case "C":// audited
                    this.getView().setVisible(Boolean.TRUE, new String[] { "auditlabelap" });
                    break;
                case "E":// obsolete
                    this.getView().setVisible(Boolean.TRUE, new String[] { "obsoletelabelap" });
                    break;
                default:
                    break;
            }
        }
    }

    private DynamicObject getFileObj(Object fileId) {
        // Loads only the properties listed in SELECT_FILE_PROPS. The first matching row is
        // returned, or null when nothing matches.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinsurFileDyObjs = serviceHelper.load(SELECT_FILE_PROPS,
            new QFilter("id", "=", fileId).toArray());
        if (sinsurFileDyObjs != null && sinsurFileDyObjs.length != 0) {
            return sinsurFileDyObjs[0];
        }
        return null;
    }

    private void setFieldValue(final DynamicObject fileDyObj) {
        if (null == fileDyObj) {
            return;
        }

        final IFormView formView = this.getView();
        // name, empnumber
        this.setLabelValue("name", fileDyObj.getString("name"), formView);
        this.setLabelValue("empnumber",fileDyObj.getString("employee.empnumber"), formView);
        this.setLabelValueGroup("vectorapadminorg","adminorg", fileDyObj.getString("org.name"), formView);
        this.setLabelValueGroup("vectorapcompany","company", fileDyObj.getString("welfarepayer.name"), formView);
        this.setLabelValueGroup("vectorapworkplace","workplacelabelap", fileDyObj.getString("welfarepayer.placeofwelfare.name"), formView);

        // The assignment id stored on the file drives the portrait and labour relation lookup.
        // This is the same path used when the form is opened with only an assignment id.
        this.setFieldValueByEmployee(fileDyObj.getLong("assignment.id"));

    }

    private void setFieldValueByEmployee(Long assignmentId) {
        final IFormView formView = this.getView();

        DynamicObject assignmentDy = SinsurFileServiceHelper.queryAssignmentById(assignmentId);

        // A null assignment skips portrait and labour relation entirely, so the portrait control
        // keeps whatever image it had.
        if (null != assignmentDy) {
            // headsculpture
            this.setPortrait(assignmentDy.getString("employee.headsculpture"));

            // laborreltype, laborrelstatus
            DynamicObject empentrelObj = SinsurFileServiceHelper.queryEmpEntRel(assignmentDy.getLong("employee.id"),
                assignmentDy.getLong("empstage.id"));
            // The labour relation is looked up by the assignment's employee id and employment
            // stage id. Without a match, both labour relation labels stay hidden.
            if (empentrelObj != null) {
                this.setLabelValue("laborreltype", empentrelObj.getString("laborreltype.name"), formView);
                this.setLabelValue("laborrelstatus", empentrelObj.getString("laborrelstatus.name"), formView);
            }
        }
    }

    private void setPortrait(final String portraitUrl) {
        Image portrait = (Image)this.getControl("headsculpture");

        // Null, blank or already-default paths all use the bundled default image. Any other stored
        // path is expanded to a full URL through SITImageUrlUtil.
        if (null == portraitUrl || "".equals(portraitUrl.trim())
            || "/images/pc/emotion/default_person_82_82.png".equals(portraitUrl)) {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            portrait.setUrl(SITImageUrlUtil.getImageFullUrl(portraitUrl));
        }
    }

    /**
     * Set label field value.
     *
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = (Label)this.getControl(fieldKey);
        // An empty value leaves the label's text unchanged and its visibility untouched, so a
        // label hidden in beforeBindData stays hidden.
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] { fieldKey });
        }
    }
    /**
     * Set label field value.
     *
     * @param fieldKey
     * @param value
     */
    private void setLabelValue(String fieldKey,String value) {
        Label label = (Label)this.getControl(fieldKey);
        // Unlike the three-argument overload, this one also clears the text for an empty value and
        // never changes visibility. It does nothing when the control is not found.
        if (!HRObjectUtils.isEmpty(label)) {
        if (!HRStringUtils.isEmpty(value)){
        label.setText(value);
        }else {
            label.setText("");
        }
        }
    }
    private void setLabelValueGroup(String icon,String fieldKey, String value, IFormView formView) {
        // icon is the key of the vector group paired with the label. Both are shown together, so
        // an icon never appears without its value.
        Label label = (Label)this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] { icon,fieldKey });
        }
    }
}
