/*
 * Holds one production plan that is already fixed, as a mutable bean: the material, the start and
 * end of its window, its batch size and duration, and the line and shift it is bound to. It can be
 * filled through the no-argument constructor and setters, or through the all-fields constructor.
 * Nothing here checks that the end follows the start or that any value is non-null.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.math.BigDecimal;
import java.util.Date;

public class LockedProductionPlan {
    private Long planId;
    private Long material;
    private Date startTime;
    private Date endTime;
    /**
     * Both batch values are BigDecimal, so comparisons should use compareTo, because equals also
     * compares scale and 2.0 does not equal 2.00.
     */
    private BigDecimal batchSize;
    private BigDecimal batchDuration;
    private Long productionLineId;
    private Long shiftId;

    public LockedProductionPlan() {}

    /**
     * Arguments are assigned as given with no copying, so the Date objects stay shared with the
     * caller and later changes to them show through.
     */
    public LockedProductionPlan(Long planId, Long material, Date startTime, Date endTime,
                              BigDecimal batchSize, BigDecimal batchDuration, Long productionLineId, Long shiftId) {
        this.planId = planId;
        this.material = material;
        this.startTime = startTime;
        this.endTime = endTime;
        this.batchSize = batchSize;
        this.batchDuration = batchDuration;
        this.productionLineId = productionLineId;
        this.shiftId = shiftId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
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

    public BigDecimal getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(BigDecimal batchSize) {
        this.batchSize = batchSize;
    }

    public BigDecimal getBatchDuration() {
        return batchDuration;
    }

    public void setBatchDuration(BigDecimal batchDuration) {
        this.batchDuration = batchDuration;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }
}
