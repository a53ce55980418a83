/*
 * Holds one production-line changeover rule read from an entry row: the object type and id before
 * and after the change, a loss rate and a time unit. The entry constructor copies each field by
 * key and then turns the stored unit code into a unit word with getTimeunitNumbers(String), so
 * later readers of getTimeunitNumbers() see "hour", "minute" or "second" rather than the code.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 排产生产线变更构建model
 **/
public class MpsChangeLineModel {
    /**
     * 变更前类型
     */
    private String changeBeforeType;
    /**
     * 变更前编码
     */
    private String changeBeforePro;
    /**
     * 变更后类型
     */
    private String changeAfterType;
    /**
     * 变更后编码
     */
    private String changeAfterPro;
    /**
     * 损耗率
     */
    private BigDecimal changeLoss;
    /**
     * 时间单位
     */
    private long timeunit;
    /**
     * 时间单位编码
     */
    private String timeunitNumbers;

    /**
     * Both ids are read as strings from their "_id" keys, so the before and after codes are kept
     * in string form and not as longs.
     */
    public MpsChangeLineModel(DynamicObject changeLineEntry) {
        this.changeBeforeType = changeLineEntry.getString("preprotype");
        this.changeBeforePro = changeLineEntry.getString("prepronum_id");
        this.changeAfterType = changeLineEntry.getString("afterprotype");
        this.changeAfterPro = changeLineEntry.getString("afterpronum_id");
        this.changeLoss = changeLineEntry.getBigDecimal("changeloss");
        this.timeunitNumbers = changeLineEntry.getString("timeunit");
        // The second assignment replaces the raw code with its unit word; the field holds the code
        // itself only between these two lines.
        this.timeunitNumbers = getTimeunitNumbers(timeunitNumbers);
    }

    /**
     * Leaves every field null or 0 so that callers fill it through the setters.
     */
    public MpsChangeLineModel() {

    }

    public String getChangeBeforeType() {
        return changeBeforeType;
    }

    public void setChangeBeforeType(String changeBeforeType) {
        this.changeBeforeType = changeBeforeType;
    }

    public String getTimeunitNumbers() {
        return timeunitNumbers;
    }

    public void setTimeunitNumbers(String timeunitNumbers) {
        this.timeunitNumbers = timeunitNumbers;
    }

    /**
     * @return java.lang.String
     * @Description 根据单位编码获取单位值
     * @Param String timeunitNumber
     **/
    public final String getTimeunitNumbers(String timeunitNumber) {
        // Maps "A" to hour and "B" to minute; every other value, including null, falls through to
        // "second", so "C" also gives "second".
        if ("A".equals(timeunitNumber)) {
            return "hour";
        } else if ("B".equals(timeunitNumber)) {
            return "minute";
        } else {
            return "second";
        }
    }

    public String getChangeBeforePro() {
        return changeBeforePro;
    }

    public void setChangeBeforePro(String changeBeforePro) {
        this.changeBeforePro = changeBeforePro;
    }

    public String getChangeAfterPro() {
        return changeAfterPro;
    }

    public void setChangeAfterPro(String changeAfterPro) {
        this.changeAfterPro = changeAfterPro;
    }

    public String getChangeAfterType() {
        return changeAfterType;
    }

    public void setChangeAfterType(String changeAfterType) {
        this.changeAfterType = changeAfterType;
    }

    public BigDecimal getChangeLoss() {
        return changeLoss;
    }

    public void setChangeLoss(BigDecimal changeLoss) {
        this.changeLoss = changeLoss;
    }

    public long getTimeunit() {
        return timeunit;
    }

    public void setTimeunit(long timeunit) {
        this.timeunit = timeunit;
    }
}
