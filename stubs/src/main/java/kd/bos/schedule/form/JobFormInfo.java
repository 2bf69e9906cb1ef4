// Stand-in for the host platform's job info of a background task: its params.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

public class JobFormInfo {
    private final Map<String, Object> params;

    public JobFormInfo(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
