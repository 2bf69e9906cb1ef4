// Stand-in for the maker's SIT show-form helper: the show parameter of the operation-result form.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {
    /** A modal result form titled with the operation, listing the messages under a prefix. */
    public static FormShowParameter getOperationResultParameter(String title, String msgPrefix, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sit_operationresult");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msgPrefix", msgPrefix);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
