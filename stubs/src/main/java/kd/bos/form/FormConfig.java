// Stand-in for the host platform's configuration of a form: its model type (form metadata key "modelType").
package kd.bos.form;

public class FormConfig {
    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }
}
