// Stand-in for the maker's HR library: the hook called around a history version taking effect.
package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

public interface IHisVersionEffectPlugin {
    void beforeTransaction(HisEffectBeforeTransactionArgs effectArgs);

    void beforeDoEffect(HisEffectBeforeDoEffectArgs effectArgs);

    void afterDoEffect(HisEffectAfterDoEffectArgs effectArgs);
}
