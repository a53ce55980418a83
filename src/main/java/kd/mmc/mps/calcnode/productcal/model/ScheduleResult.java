/*
 * Holds the outcome of scheduling one order, or one detail slice of it: line, date, shift, begin
 * and end times, scheduled quantity in order and base units, used capacity, and an error message.
 * Setting the order also fetches a new bill number from the code rule service for the order's
 * organization, so setOrder does more than assign. The isDetail flag separates header-level
 * results from detail entries.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ScheduleResult implements Serializable {
    String billNO;// 单据编号
    Order order;
    Date scheduleDate; // 排程日期
    Date scheduleBeginDate;// 生产开始时间
    Date scheduleEndDate;// 生产结束时间
    Long shiftCode;
    BigDecimal scheduledQty;
    BigDecimal scheduledBaseQty;// 排程基本单位数量
    String exception; // 错误描述
    BigDecimal usedCapacity;
    Long productLint; // 产线
    /**
     * This is a boxed Boolean, so it stays null until setDetail is called.
     */
    Boolean isDetail; // 是否分录

    /**
     * This field is static and non-final, and getBillNo reads it on every call, so changing it
     * alters which entity's numbering rule is used for all instances.
     */
    static String entityKey ="mps_schedulplan_s";// 排程计划表主键

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        // The order is stored first, so a null order is kept and then throws NullPointerException
        // at getOrgId.
        this.order = order;
        // Each call asks for a fresh number, so calling setOrder twice requests two numbers and
        // keeps only the second. String.valueOf turns a null org id into the text "null".
        String billNo = getBillNo(String.valueOf(order.getOrgId()));
        setBillNO(billNo);
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public Long getShiftCode() {
        return shiftCode;
    }

    public void setShiftCode(Long shiftCode) {
        this.shiftCode = shiftCode;
    }

    public BigDecimal getScheduledQty() {
        return scheduledQty;
    }

    public void setScheduledQty(BigDecimal scheduledQty) {
        this.scheduledQty = scheduledQty;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public BigDecimal getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(BigDecimal usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public Long getProductLint() { return productLint; }

    public void setProductLint(Long productLint) { this.productLint = productLint; }

    public Date getScheduleBeginDate() {
        return scheduleBeginDate;
    }

    public void setScheduleBeginDate(Date scheduleBeginDate) {
        this.scheduleBeginDate = scheduleBeginDate;
    }

    public Date getScheduleEndDate() {
        return scheduleEndDate;
    }

    public void setScheduleEndDate(Date scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public Boolean getDetail() {
        return isDetail;
    }

    public void setDetail(Boolean detail) {
        isDetail = detail;
    }

    public BigDecimal getScheduledBaseQty() {
        return scheduledBaseQty;
    }

    public void setScheduledBaseQty(BigDecimal scheduledBaseQty) {
        this.scheduledBaseQty = scheduledBaseQty;
    }

    /**
     * Builds an empty entity object of type entityKey and passes it with the organization id to
     * CodeRuleServiceHelper.getNumber, then returns the number that call gives.
     */
    public static String getBillNo(String orgId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityKey);
        return CodeRuleServiceHelper.getNumber(entityKey, bill, orgId);
    }
}
