// Stand-in for the maker's SIT progress snapshot of a calculation run: status (0 not started, 1 running, 2 finished), counts and times.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;

public class CalTaskProgressInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int status;
    private int total;
    private int success;
    private int fail;
    private int taskNum;
    private int noNeedRepayCount;
    private Date startTime;
    private Date endTime;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getNoNeedRepayCount() {
        return noNeedRepayCount;
    }

    public void setNoNeedRepayCount(int noNeedRepayCount) {
        this.noNeedRepayCount = noNeedRepayCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
