/*
 * One shift of a production line on one day: begin and end as seconds from midnight of that day
 * (an end below the begin means the shift ends after midnight), its work time and the capacity
 * still free in it, both in hours.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;

public class MpsShiftModel {
    private Long shiftId;
    private long beginTime;
    private long endTime;
    private BigDecimal workTime = BigDecimal.ZERO;
    private BigDecimal remainingCapacity = BigDecimal.ZERO;

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public BigDecimal getWorkTime() {
        return workTime;
    }

    public void setWorkTime(BigDecimal workTime) {
        this.workTime = workTime;
    }

    public BigDecimal getRemainingCapacity() {
        return remainingCapacity;
    }

    public void setRemainingCapacity(BigDecimal remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
    }
}
