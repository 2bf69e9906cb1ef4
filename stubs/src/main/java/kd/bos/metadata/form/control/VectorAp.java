// Stand-in for the host platform's design-time icon control with its tip.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Object> {
    private Tips ctlTips;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (ctlTips != null) {
            control.put("tips", Map.of("type", ctlTips.getType(), "content", String.valueOf(ctlTips.getContent()),
                "showIcon", ctlTips.isShowIcon()));
        }
        return control;
    }
}
