/*
 * Carries one demand order through scheduling. It holds the ids of its organizations, source
 * documents and material, the quantities required and supplied, and timing inputs such as tact
 * time, batch size, cycle and preparation time, plus a merge key. Fields are package-private, so
 * classes in this package can read and write them directly as well as through the accessors. The
 * only logic is convertToHours, which turns a duration in seconds, minutes or hours into hours
 * with ten decimal places. The static entityKey is one value shared by every instance.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class Order implements Serializable {
    /**
     * Fields have no access modifier, so same-package classes can bypass the setters, and nothing
     * validates values on either path.
     */
    Long orgId;
    Long demandOrgId;  // 需求组织
    String sourceorderbillno;//来源运行计划单号
    Integer sourceOrderSeq;//来源请求序号
    Long material;
    Integer sequence;
    Integer priority;
    /**
     * requiredQty, availableSupply and remainingQty are independent fields, and nothing here
     * recomputes one when another changes.
     */
    BigDecimal requiredQty;
    BigDecimal availableSupply;
    /**
     * tactTime is held in the unit named by timeUnit, and convertToHours is the helper in this
     * class that brings such a value to hours.
     */
    BigDecimal tactTime;
    String timeUnit;   //节拍单位
    BigDecimal batchQty;
    BigDecimal batchCount;
    BigDecimal totalTime;
    Date demandDate;
    BigDecimal remainingQty;//剩余数量
    Long sourcebillid;//来源单据ID
    Integer sourceseq;//来源子单据行号
    Long sourcebillentryid;//来源单据分录ID
    Long sourcebilltype;//来源单据类型
    String sourcebillno;//来源单据单号
    Long auxiliary;//辅助属性
    Long configure;//配置
    Long tracknumber;//跟踪号
    /**
     * orderqty is a separate field from requiredQty, so changing the required quantity leaves it
     * as it was.
     */
    BigDecimal orderqty;//订单原始数量
    Long sourceunit;//来源单位
    Long baseUnit;//基本单位

    /**
     * requireDate and demandDate have separate accessors, and setting one never changes the other.
     */
    Date requireDate; // 需求日期
    /**
     * This is a boxed Boolean that stays null until set, so a caller that unboxes getCacheBatch
     * into a boolean gets a NullPointerException when it was never assigned.
     */
    Boolean isCacheBatch;// 是否缓存批量
    Long sourceorderid;// 来源运行计划
    Long sourceorderentryid;// 来源运行计划子单据体
    BigDecimal cycle;// 生产周期
    BigDecimal dailyproduction;// 日生产任务
    BigDecimal prepareTime;//准备时间
    String mergeKey;//拼单主键


    /**
     * This field is static and non-final, so setEntityKey changes it for every Order in the JVM at
     * once, and being static it is not part of the serialized form.
     */
    static String entityKey="mps_schedulplan_s";// 排程计划表主键

    public BigDecimal getRemainingQty() {
        return remainingQty;
    }

    public void setRemainingQty(BigDecimal remainingQty) {
        this.remainingQty = remainingQty;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public BigDecimal getRequiredQty() {
        return requiredQty;
    }

    public void setRequiredQty(BigDecimal requiredQty) {
        this.requiredQty = requiredQty;
    }

    public BigDecimal getAvailableSupply() {
        return availableSupply;
    }

    public void setAvailableSupply(BigDecimal availableSupply) {
        this.availableSupply = availableSupply;
    }

    public BigDecimal getTactTime() {
        return tactTime;
    }

    public void setTactTime(BigDecimal tactTime) {
        this.tactTime = tactTime;
    }

    public BigDecimal getBatchQty() {
        return batchQty;
    }

    public void setBatchQty(BigDecimal batchQty) {
        this.batchQty = batchQty;
    }

    public Date getDemandDate() {
        return demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public BigDecimal getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(BigDecimal totalTime) {
        this.totalTime = totalTime;
    }

    public BigDecimal getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(BigDecimal batchCount) {
        this.batchCount = batchCount;
    }

    public String getSourceorderbillno() {
        return sourceorderbillno;
    }

    public void setSourceorderbillno(String sourceorderbillno) {
        this.sourceorderbillno = sourceorderbillno;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public Integer getSourceseq() {
        return sourceseq;
    }

    public void setSourceseq(Integer sourceseq) {
        this.sourceseq = sourceseq;
    }

    public Long getSourcebillentryid() {
        return sourcebillentryid;
    }

    public void setSourcebillentryid(Long sourcebillentryid) {
        this.sourcebillentryid = sourcebillentryid;
    }
    public Long getOrgId() {
        return orgId;
    }

    public Integer getSourceOrderSeq() {
        return sourceOrderSeq;
    }

    public void setSourceOrderSeq(Integer sourceOrderSeq) {
        this.sourceOrderSeq = sourceOrderSeq;
    }

    public Long getAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(Long auxiliary) {
        this.auxiliary = auxiliary;
    }

    public Long getConfigure() {
        return configure;
    }

    public void setConfigure(Long configure) {
        this.configure = configure;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public BigDecimal getOrderqty() {
        return orderqty;
    }

    public void setOrderqty(BigDecimal orderqty) {
        this.orderqty = orderqty;
    }

    public Long getSourceunit() {
        return sourceunit;
    }

    public void setSourceunit(Long sourceunit) {
        this.sourceunit = sourceunit;
    }

    public Date getRequireDate() {
        return requireDate;
    }

    public void setRequireDate(Date requireDate) {
        this.requireDate = requireDate;
    }

    public static String getEntityKey() {
        return entityKey;
    }

    /**
     * Writes the shared static field without synchronization, so every reader sees the change.
     */
    public static void setEntityKey(String entityKey) {
        Order.entityKey = entityKey;
    }

    public Long getDemandOrgId() {
        return demandOrgId;
    }

    public void setDemandOrgId(Long demandOrgId) {
        this.demandOrgId = demandOrgId;
    }

    /**
     * Returns isCacheBatch as it is, which may be null.
     */
    public Boolean getCacheBatch() {
        return isCacheBatch;
    }

    public void setCacheBatch(Boolean cacheBatch) {
        isCacheBatch = cacheBatch;
    }

    public Long getSourceorderid() {
        return sourceorderid;
    }

    public void setSourceorderid(Long sourceorderid) {
        this.sourceorderid = sourceorderid;
    }

    public Long getSourceorderentryid() {
        return sourceorderentryid;
    }

    public void setSourceorderentryid(Long sourceorderentryid) {
        this.sourceorderentryid = sourceorderentryid;
    }

    public BigDecimal getDailyproduction() {
        return dailyproduction;
    }

    public void setDailyproduction(BigDecimal dailyproduction) {
        this.dailyproduction = dailyproduction;
    }

    public BigDecimal getCycle() {
        return cycle;
    }

    public void setCycle(BigDecimal cycle) {
        this.cycle = cycle;
    }

    public Long getSourcebilltype() {
        return sourcebilltype;
    }

    public void setSourcebilltype(Long sourcebilltype) {
        this.sourcebilltype = sourcebilltype;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSourcebillno() {
        return sourcebillno;
    }

    public void setSourcebillno(String sourcebillno) {
        this.sourcebillno = sourcebillno;
    }

    public BigDecimal getPrepareTime() {
        return prepareTime;
    }

    public void setPrepareTime(BigDecimal prepareTime) {
        this.prepareTime = prepareTime;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    /**
     * Picks a conversion by unit. "hour" returns value itself, "second" divides by 3600, and
     * "minute" divides by 60, both at scale 10 with HALF_UP rounding. Any other string yields zero
     * rather than an error. For example, 90 minutes gives 90/60 = 1.5000000000, and 7200 seconds
     * gives 2.0000000000.
     */
    public static BigDecimal convertToHours(BigDecimal value, String unit) {
        // A switch on a String calls its hashCode, so a null unit throws NullPointerException
        // before any case is tried.
        switch (unit) {
            case "hour":
                // The same BigDecimal comes back with its scale unchanged, so hour results may
                // differ in scale from the other two branches.
                return value;  // 已经是小时，无需转换
            case "second":
                // Scale 10 keeps sub-second detail: 1 second becomes 1/3600 rounded to
                // 0.0002777778 hours.
                return value.divide(BigDecimal.valueOf(3600), 10, RoundingMode.HALF_UP);  // 秒转小时
            case "minute":
                return value.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_UP);   // 分钟转小时
            default:
                // Matching is case-sensitive, so "Hour" or an unknown unit such as "day" lands
                // here and is treated as zero time instead of being rejected.
                return BigDecimal.ZERO;  // 默认为0时间
        }
    }
}
