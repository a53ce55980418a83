/*
 * Turns a list of schedule results into the data needed to persist them. It builds one
 * mps_schedulplan_s DynamicObject per header-level result and one positional Object[] row per
 * result for the detail entries. init drives the flow: it copies the input, builds both outputs
 * from the copy, and then registers this model in the ExecutionEnv under its own class so later
 * steps can fetch it. env must be set through setEnv before init, because header rows read
 * env.getCtxId() and the current user from RequestContext. The built lists are only exposed
 * through getters, and nothing is written to storage here.
 */
package kd.mmc.mps.calcnode.productcal.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 排程计划表保存Model
 */
public class SchedulePlanSaveModel {
    /**
     * This field is package-private, so same-package code can replace it without calling init, and
     * the derived lists are then not rebuilt.
     */
    List<ScheduleResult> sheduleResultList;
    private ExecutionEnv env;
    private List<String> entityId;
    private List<Object[]> saveValue;
    /**
     * Holds one entity object per result whose detail flag is false, in input order, filled by
     * setDataList during init.
     */
    private List<DynamicObject> saveDataList;
    /**
     * Holds one 15-slot array per input result, header and detail alike, in input order, filled by
     * setDetailSaveData during init.
     */
    private List<Object[]> detailEntrySaveValue;
    /**
     * Holds the same key text as the static fields in Order and ScheduleResult, but this copy is
     * final, so changing theirs does not change the entity type built here.
     */
    private final static String SCHEDULPLANKEY="mps_schedulplan_s";
    public List<Object[]> getSaveValue() {
        return saveValue;
    }

    public void setSaveValue(List<Object[]> saveValue) {
        this.saveValue = saveValue;
    }

    public List<DynamicObject> getSaveDataList() {
        return saveDataList;
    }

    public void setSaveDataList(List<DynamicObject> saveDataList) {
        this.saveDataList = saveDataList;
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public void setEnv(ExecutionEnv env) {
        this.env = env;
    }

    public List<String> getEntityId() {
        return entityId;
    }

    public void setEntityId(List<String> entityId) {
        this.entityId = entityId;
    }

    public List<ScheduleResult> getSheduleResultList() {
        return sheduleResultList;
    }

    public void setSheduleResultList(List<ScheduleResult> sheduleResultList) {
        this.sheduleResultList = sheduleResultList;
    }

    public List<Object[]> getDetailEntrySaveValue() {
        return detailEntrySaveValue;
    }

    public void setDetailEntrySaveValue(List<Object[]> detailEntrySaveValue) {
        this.detailEntrySaveValue = detailEntrySaveValue;
    }

    /**
     * Copies the argument into a new list, so later changes to the caller's list do not alter what
     * was built. Both builders run over that copy, and registration in env happens only after both
     * succeed. A null argument throws from addAll, and a null env throws at putService after the
     * lists are built.
     */
    public void init(List<ScheduleResult> scheduleResults) {
        this.sheduleResultList = new ArrayList<>(16);
        this.sheduleResultList.addAll(scheduleResults);
        setDataList(this.sheduleResultList);

        setDetailSaveData(this.sheduleResultList);
        // The key is the runtime class, so an instance of a subclass is registered under the
        // subclass.
        this.env.putService(this.getClass(), this);
    }

    private void setSaveData(List<ScheduleResult> saveSchedule) {
        List<Object[]> saveValue = new ArrayList<>(16);// 保存值
        for (ScheduleResult scheduleResult : saveSchedule) {
            Boolean detail = scheduleResult.getDetail();
            if (detail){// 是分录不是单据层
                continue;
            }
            Object[] saveObject = new Object[36];
            // 获取排程结果,订单、产品、排程数量、试运
            Order order = scheduleResult.getOrder();
            String orderBillNo = scheduleResult.getBillNO();
            if (!StringUtils.isNotBlank(orderBillNo)){
                orderBillNo ="";
            }
            saveObject[1] = orderBillNo;// 单据编号
            saveObject[2] = order.getOrgId();// 生产组织
            saveObject[3] = order.getDemandOrgId();// 需求组织
            saveObject[4] = order.getSourceorderbillno();// 来源运行计划单据编号
            saveObject[5] = order.getSourceOrderSeq();// 来源MRP计算日志子单据分录序号
            saveObject[6] = order.getMaterial();// 物料
            saveObject[7] = order.getSourcebillid();// 来源单据ID
            saveObject[8] = order.getSourceseq();// 来源单据行号
            saveObject[9] = order.getSourcebillentryid();// 来源单据分录ID
            saveObject[10] = order.getAuxiliary();// 辅助属性
            saveObject[11] = order.getConfigure();// 配置
            saveObject[12] = order.getTracknumber();// 跟踪号
            saveObject[13] = order.getOrderqty();// 订单数量
            saveObject[14] = order.getSourceunit();// 来源单位
            saveObject[15] = order.getRequireDate();// 需求日期
            BigDecimal scheduledQty = scheduleResult.getScheduledQty();// 排程数量
            if (null == scheduledQty){
                scheduledQty =BigDecimal.ZERO;
            }
            BigDecimal scheduledBaseQty = scheduleResult.getScheduledBaseQty();// 排程基本单位数量
            if (null == scheduledBaseQty){
                scheduledBaseQty =BigDecimal.ZERO;
            }
            saveObject[16] = scheduledBaseQty;// 排程数量(换算为基本单位)
            saveObject[17] = scheduleResult.getProductLint();// 排程产线
            saveObject[18] = scheduledQty;// 排程数量
            saveObject[19] = scheduleResult.getScheduleDate();// 排程日期
            Long shiftCode = scheduleResult.getShiftCode();
            if (null == shiftCode){
                shiftCode =0L;
            }
            saveObject[20] = shiftCode;// 班次
            saveObject[21] = scheduleResult.getScheduleBeginDate();// 生产开始时间
            saveObject[22] = scheduleResult.getScheduleEndDate();// 生产结束时间
            saveObject[23] = String.valueOf(env.getCtxId());// 计算编号（计算、计算重排、模拟计算的唯一编号
            String exception = scheduleResult.getException();// 错误描述
            if (null == exception){
                exception ="";
            }
            saveObject[24] = exception;// 错误描述
            saveObject[25] = "A";// 数据来源（系统生成、系统导入、手工创建、手工维护）
            saveObject[26] = RequestContext.get().getCurrUserId();// 创建人
            saveObject[27] = new java.util.Date();// 创建时间
            saveObject[28] = "A";// 业务类型（计算、冻结）
            saveObject[29] = order.getSourceorderid();// 来源运行计划
            saveObject[30] = order.getSourceorderentryid();// 来源运行计划分录
            saveObject[31] = order.getSourcebilltype();// 需求单据类型
            saveObject[32] = order.getSourcebillno();// 需求单据编号
            Integer sequence = order.getSequence();
            if (null == sequence){
                sequence =0;
            }
            saveObject[33] = sequence;// 排程序号
            saveObject[34] = order.getBaseUnit();// 基本单位
            saveObject[35] = order.getMergeKey();// 拼料标识

            saveValue.add(saveObject);
        }
        setSaveValue(saveValue);
    }
    /**
     * Creates one mps_schedulplan_s entity for each result whose detail flag is false. Reference
     * fields such as productorg, demandorg, materiel, scheduleline, shitfclass, unit and baseunit
     * are set twice, under the plain key and the _id key, both with the raw Long id. Unlike the
     * array builder, values are written as they come, except billno and scheduleseq.
     */
    private void setDataList(List<ScheduleResult> saveSchedule) {
        List<DynamicObject> saveDataList = new ArrayList<>(16);// 保存值
        for (ScheduleResult scheduleResult : saveSchedule) {
            // Every result must have its detail flag set, because the Boolean is unboxed here and
            // a null would throw NullPointerException.
            Boolean detail = scheduleResult.getDetail();
            if (detail){// 是分录不是单据层
                continue;
            }
            DynamicObject schedulplan = new DynamicObject(EntityMetadataCache.getDataEntityType(SCHEDULPLANKEY));
            // 获取排程结果,订单、产品、排程数量、试运
            Order order = scheduleResult.getOrder();
            String orderBillNo = scheduleResult.getBillNO();// 单据编号
            // A null or blank bill number is stored as an empty string, so billno is never null.
            if (!StringUtils.isNotBlank(orderBillNo)){
                orderBillNo ="";
            }
            schedulplan.set("billno", orderBillNo);
            schedulplan.set("productorg", order.getOrgId());// 生产组织
            schedulplan.set("productorg_id", order.getOrgId());
            schedulplan.set("demandorg", order.getDemandOrgId());// 需求组织
            schedulplan.set("demandorg_id", order.getDemandOrgId());
            schedulplan.set("sourceorderbillno", order.getSourceorderbillno());// 来源运行计划单据编号
            schedulplan.set("sourceorderseq", order.getSourceOrderSeq());// 来源MRP计算日志子单据分录序号
            schedulplan.set("materiel", order.getMaterial());// 物料
            schedulplan.set("materiel_id", order.getMaterial());
            schedulplan.set("sourcebillid", order.getSourcebillid());// 来源单据ID
            schedulplan.set("sourceseq", order.getSourceseq());// 来源单据行号
            schedulplan.set("sourcebillentryid", order.getSourcebillentryid());// 来源单据分录ID
            schedulplan.set("auxiliary", order.getAuxiliary());// 辅助属性
            schedulplan.set("configure", order.getConfigure());// 配置
            schedulplan.set("tracknumber", order.getTracknumber());// 跟踪号
            schedulplan.set("orderqty", order.getOrderqty());// 订单数量
            schedulplan.set("demanddate", order.getRequireDate());// 需求日期

            // Quantities are copied without defaults, so a result with no scheduled quantity
            // leaves scheduleqty null.
            schedulplan.set("scheduleqty", scheduleResult.getScheduledQty());// 排程数量
            schedulplan.set("schedulebaseqty", scheduleResult.getScheduledBaseQty());// 排程基本单位数量
            schedulplan.set("scheduleline", scheduleResult.getProductLint());// 排程产线
            schedulplan.set("scheduleline_id", scheduleResult.getProductLint());
            schedulplan.set("scheduledate", scheduleResult.getScheduleDate());// 排程日期
            schedulplan.set("shitfclass", scheduleResult.getShiftCode());// 班次
            schedulplan.set("shitfclass_id", scheduleResult.getShiftCode());// 班次
            schedulplan.set("starttime", scheduleResult.getScheduleBeginDate());// 生产开始时间
            schedulplan.set("endtime", scheduleResult.getScheduleEndDate());// 生产结束时间
            // calcno ties every row of one run to the calculation context, and String.valueOf
            // turns the context id into text, so 123 becomes "123".
            schedulplan.set("calcno", String.valueOf(env.getCtxId()));// 计算编号（计算、计算重排、模拟计算的唯一编号）
            schedulplan.set("msg", scheduleResult.getException());// 错误描述

            // datasource and biztype are both fixed to "A" for every row built here.
            schedulplan.set("datasource", "A");// 数据来源（系统生成、系统导入、手工创建、手工维护）
            // creator and createtime are read as each row is built, so rows from one call may
            // carry slightly different times.
            schedulplan.set("creator", RequestContext.get().getCurrUserId());// 创建人
            schedulplan.set("createtime", new java.util.Date());// 创建时间
            schedulplan.set("biztype", "A");// 业务类型（计算、冻结）
            schedulplan.set("sourceorderid", order.getSourceorderid());// 来源运行计划
            schedulplan.set("sourceorderentryid", order.getSourceorderentryid());// 来源运行计划分录
            schedulplan.set("sourcebilltype", order.getSourcebilltype());// 需求单据类型
            schedulplan.set("sourcebillno", order.getSourcebillno());// 需求单据编号
            // Among the order fields, only the sequence gets a default: null is stored as 0.
            schedulplan.set("scheduleseq", order.getSequence()==null? 0: order.getSequence());// 排程序号
            schedulplan.set("unit", order.getSourceunit());// 来源单位
            schedulplan.set("unit_id", order.getSourceunit());
            schedulplan.set("baseunit", order.getBaseUnit());// 基本单位
            schedulplan.set("baseunit_id", order.getBaseUnit());
            schedulplan.set("mergekey", order.getMergeKey());// 拼料标识
            saveDataList.add(schedulplan);
        }
        setSaveDataList(saveDataList);
    }
    /**
     * Builds one Object[15] per result without checking the detail flag, so header-level results
     * also produce a row. Slots 2 to 14 are filled. Null line, quantity, shift and message become
     * 0, zero or an empty string, so only the dates may stay null.
     */
    private void setDetailSaveData(List<ScheduleResult> saveSchedule) {
        List<Object[]> saveValue = new ArrayList<>(16);// 保存值
        for (ScheduleResult scheduleResult : saveSchedule) {
            Object[] saveObject = new Object[15];
            // 获取排程结果,订单、产品、排程数量、试运
            Order order = scheduleResult.getOrder();
            // With no order, the bill number slot also gets an empty string even when the result
            // has one, because getBillNO is read only in the other branch.
            if (null ==order){
                saveObject[2]="";// 排程计划表单据编号
                saveObject[3]="";// 来源运行计划单据编号
                saveObject[4]=0L;// 来源物料ID
                saveObject[5]=0L;// 来源单据ID
                saveObject[6]=0;// 来源单据行号
                saveObject[7]=0L;// 来源单据分录ID
            }else{
                String orderBillNo = scheduleResult.getBillNO();// 排程计划表单据编号
                if (!StringUtils.isNotBlank(orderBillNo)){
                    orderBillNo ="";
                }
                saveObject[2]=orderBillNo;
                saveObject[3] = order.getSourceorderbillno();// 来源运行计划单据编号
                saveObject[4] = order.getMaterial();// 来源物料ID
                saveObject[5] = order.getSourcebillid();// 来源单据ID
                // In this branch order values are copied as they are, so a null material or source
                // id stays null instead of taking the zero placeholders used when there is no
                // order.
                saveObject[6] = order.getSourceseq();// 来源单据行号
                saveObject[7] = order.getSourcebillentryid();// 来源单据分录ID
            }
            Long productLint = scheduleResult.getProductLint();
            if (null == productLint){
                productLint =0L;
            }
            saveObject[8] = productLint;// 排程产线
            BigDecimal scheduledQty = scheduleResult.getScheduledQty();// 排程数量
            if (null == scheduledQty){
                scheduledQty =BigDecimal.ZERO;
            }
            saveObject[9] = scheduledQty;// 排程数量
            // The schedule date and the begin and end times get no default and may be null in the
            // row.
            saveObject[10] = scheduleResult.getScheduleDate();// 排程日期
            Long shiftCode = scheduleResult.getShiftCode();
            if (null == shiftCode){
                shiftCode =0L;
            }
            saveObject[11] = shiftCode;// 班次
            saveObject[12] = scheduleResult.getScheduleBeginDate();// 生产开始时间
            saveObject[13] = scheduleResult.getScheduleEndDate();// 生产结束时间
            String exception = scheduleResult.getException();// 错误描述
            if (null == exception){
                exception ="";
            }
            saveObject[14] = exception;// 错误描述

            saveValue.add(saveObject);
        }
        setDetailEntrySaveValue(saveValue);
    }
}
