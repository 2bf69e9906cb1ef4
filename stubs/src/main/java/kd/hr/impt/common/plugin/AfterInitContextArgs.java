// Stand-in for the HR import framework's context event: in-store order and the attribute each reference field is matched by.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.Map;

public class AfterInitContextArgs {
    private boolean enableSequenceInstore;
    private Map<String, Map<String, String>> extF7Imptattrs = new HashMap<>();


    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    /** Entity to (reference field to the attribute it is matched by). */
    public Map<String, Map<String, String>> getExtF7Imptattrs() {
        return extF7Imptattrs;
    }

    public void setExtF7Imptattrs(Map<String, Map<String, String>> extF7Imptattrs) {
        this.extF7Imptattrs = extF7Imptattrs;
    }
}
