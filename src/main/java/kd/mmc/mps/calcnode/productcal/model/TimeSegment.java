/*
 * One span of time inside a shift, with start and end as epoch milliseconds. ProductionScheduler
 * cuts shifts around locked plans into such spans; a span is usable only when it ends after it
 * starts, and its length is read in hours to compare with shift capacity.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TimeSegment {
    private final long startTime;
    private final long endTime;

    public TimeSegment(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isValid() {
        return endTime > startTime;
    }

    /**
     * Length in hours to ten decimal places, zero for an empty or reversed span.
     */
    public BigDecimal getDurationHours() {
        return BigDecimal.valueOf(Math.max(0L, endTime - startTime)).divide(BigDecimal.valueOf(3600000L), 10, RoundingMode.HALF_UP);
    }
}
