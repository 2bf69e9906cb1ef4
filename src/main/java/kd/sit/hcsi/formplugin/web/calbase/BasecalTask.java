/*
 * Background task that polls a base calculation record once a second and reports its completion
 * percentage to the background task framework. It ends when the record is gone, when progress
 * reaches 100, or when progress has not changed for three hours.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;

public class BasecalTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(BasecalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // params must hold recordId as a Long, or this cast fails.
        Long recordId = (Long) params.get("recordId");
        int preProgress = 0;
        Date preChangeTime = new Date();
        while (true) {
            DynamicObject record = BaseCalHelper.queryRecord(recordId);
            if (record == null) {
                return;
            }

            int progress = 0;
            int total = record.getInt("sinsurfiletotal");
            int success = record.getInt("caltotal");
            int fail = record.getInt("fail");
            int finishCount = success + fail;
            if (total != 0) {
                // Rounds down at scale 2. Finish 7 of total 9 gives 0.77 and so 77, and 199 of 200
                // gives 0.99, so 100 is reported only when all are finished.
                progress = new BigDecimal(String.valueOf(finishCount))
                        .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                        .multiply(new BigDecimal("100")).intValue();
            }
            if (progress >= 100) {
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, 100, "", null);
                return;
            } else {
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
            }
            try {
                // An interrupt during the one-second pause is logged and rethrown, which ends the
                // task.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("休眠失败：{}",e.getMessage());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            Date now = new Date();
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // 进度超过3小时无变化则退出
            if (now.getTime() - preChangeTime.getTime() > 3 * 60 * 60 * 1000) {
                break;
            }
        }
    }
}
