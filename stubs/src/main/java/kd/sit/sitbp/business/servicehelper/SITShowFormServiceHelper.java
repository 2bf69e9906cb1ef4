// Stand-in for the maker's SIT library show-form helper: the parameter of the operation-result page.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {
    /** The modal result page (form bos_operationresult) listing the messages under a title. */
    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(opName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }
}
