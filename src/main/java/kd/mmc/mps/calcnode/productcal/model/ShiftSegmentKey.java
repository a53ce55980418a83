/*
 * An immutable pair of shift id and segment start time, for use as a hash key. Two keys are equal
 * when both parts are equal, nulls included, and hashCode agrees with equals.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.util.Objects;

public class ShiftSegmentKey {
    private final Long shiftId;
    private final Long segmentStartTime;

    public ShiftSegmentKey(Long shiftId, Long segmentStartTime) {
        this.shiftId = shiftId;
        this.segmentStartTime = segmentStartTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass never equals a plain key.
        if (o == null || getClass() != o.getClass()) return false;
        ShiftSegmentKey that = (ShiftSegmentKey) o;
        return Objects.equals(shiftId, that.shiftId) &&
               Objects.equals(segmentStartTime, that.segmentStartTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shiftId, segmentStartTime);
    }
}
