/*
 * Implements the history-version effect hook for social insurance files with all three callbacks
 * empty, so the before-transaction, before-effect and after-effect stages do no extra work here.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

/**
 * <p>社保档案历史版本生效动作插件</p>
 */
public class SinsurFileHisVersionEffectPlugin implements IHisVersionEffectPlugin {

    @Override
    public void beforeTransaction(HisEffectBeforeTransactionArgs effectArgs){

    }

    @Override
    public void beforeDoEffect(HisEffectBeforeDoEffectArgs effectArgs){

    }

    @Override
    public void afterDoEffect(HisEffectAfterDoEffectArgs effectArgs){

    }
}
