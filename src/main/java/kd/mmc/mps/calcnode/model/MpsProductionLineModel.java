/*
 * Turns one production-line rule record into the values the scheduling calculation uses, including
 * the production line, organization, capacity type, scheduling mode, shift and utilization. Its
 * entry lines become MpsProductionScheduModel objects, and the ids of material-type entries are
 * collected into a set. The linked changeover rule and mutual-exclusion rule are loaded from cache
 * and their entry lines wrapped in their own models. Total capacity, work-day count, current
 * changeover count, production type and production utilization are not filled by the constructor;
 * only their setters assign them.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//生产线实体数据信息
public class MpsProductionLineModel {

    /**
     * 生产线规则
     */
    private long id;

    /**
     * 生产线规则生产组织
     */
    private long creatorgid;

    /**
     * 生产线id
     */
    private long productionlineid;

    /**
     * 生产线编号
     */
    private String productionLineiNumber;

    /**
     * 生产的类型
     */
    private String productiontype;

    /**
     * 产能类型
     */
    private String capacityType;

    /**
     * 排产模式
     */
    private String schedutype;

    /**
     * 需求管理优先级
     */
    private long demandpriority;

    /**
     * 排产班次
     */
    private long shift;

    /**
     * 产能利用率
     */
    private BigDecimal capacityutilization;

    /**
     * 生产利用率
     */
    private BigDecimal productionutilization;

    /**
     * 换线规则
     */
    private long changelineid;

    /**
     * 互斥规则
     */
    private long mutualid;

    /**
     * 最大换线次数
     */
    private Integer changeLineMaxNum;

    /**
     * 当前换线次数
     */
    private int currentChangeLineNum;

    /**
     * 最大换线次数规则：周换线/月换线/季度换线
     */
    private String changeLineType;

    /**
     * 物料ID标记满足的生产线
     */
    private Set<Long> matId;

    /**
     * 生产线的总产能
     */
    private BigDecimal totalCapa;

    /**
     * 标记计划方案中的工作日天数
     */
    private Integer workDayNum;

    /**
     * 生产的子分录
     */
    private List<MpsProductionScheduModel> mpsProductionScheduModels;

    /**
     * 换线规则子分录
     */
    private List<MpsChangeLineModel> mpsChangeLineModels;

    /**
     * 互斥规则子分录
     */
    private List<MpsMutualModel> mpsMutualModels;

    //初始化赋值
    public MpsProductionLineModel(DynamicObject rule) {
        // Every reference read here except demandlevel, prochangerules and mutexrules is
        // dereferenced without a null check, so the rule must carry createorg, prolinenum and
        // shiftwork.
        this.id = rule.getLong("id");
        this.creatorgid = rule.getDynamicObject("createorg").getLong("id");

        DynamicObject productionDyn = rule.getDynamicObject("prolinenum");
        this.productionlineid = productionDyn.getLong("id");
        this.productionLineiNumber = productionDyn.getString("number");
        this.capacityType = rule.getString("capacitytype");
        // The scheduling mode is taken from the productrule field.
        this.schedutype = rule.getString("productrule");

        // A rule with no demand priority gets 0 in place of an id.
        DynamicObject demandpriorityDyn = rule.getDynamicObject("demandlevel");
        if (demandpriorityDyn == null) {
            this.demandpriority = 0;
        }else {
            this.demandpriority = demandpriorityDyn.getLong("id");
        }
        this.shift = rule.getDynamicObject("shiftwork").getLong("id");
        // Only capacity utilization is read from the rule; production utilization stays null here.
        this.capacityutilization = rule.getBigDecimal("proutiliz");
        // A missing changeover rule is stored as 0. That 0 is then passed to mpsChangeLineMessage,
        // which ends with an empty list when nothing is loaded.
        if (rule.getDynamicObject("prochangerules") == null){
            this.changelineid = 0;
        }else {
            this.changelineid = rule.getDynamicObject("prochangerules").getLong("id");
        }
        if (rule.getDynamicObject("mutexrules") == null){
            this.mutualid = 0;
        }else {
            this.mutualid = rule.getDynamicObject("mutexrules").getLong("id");
        }

        //子分录的诊断,添加到计算中
        DynamicObjectCollection dynamicObjectCollection = rule.getDynamicObjectCollection("m_entryentity");

        //生产的子分录诊断
        mpsProductionScheduModelsMessage(dynamicObjectCollection);

        //换线规则子分录诊断
        mpsChangeLineMessage(changelineid);

        //互斥规则的子分录诊断
        mpsMutualMessage(mutualid);
    }

    //无参数的默认信息
    public MpsProductionLineModel() {
        // Only the material set is created; the entry lists stay null and every id field stays 0
        // until the setters are used.
        this.matId = new HashSet<>(16);
    }


    //互斥规则的子分录诊断
    private void mpsMutualMessage(long mutualid) {
        // The list is created before the lookup so callers always get a list, empty when no
        // mutual-exclusion rule is found.
        mpsMutualModels = new ArrayList<>(16);
        DynamicObject mutualModel = BusinessDataServiceHelper.loadSingleFromCache(mutualid, "mps_mutexrule");
        if (mutualModel == null){
            return;
        }
        DynamicObjectCollection mutualModelEntrys = mutualModel.getDynamicObjectCollection("entryentity");
        for (DynamicObject mutualModelEntry : mutualModelEntrys) {
            mpsMutualModels.add(new MpsMutualModel(mutualModelEntry));
        }
    }

    //换线规则子分录诊断
    private void mpsChangeLineMessage(long changelineid) {
        // Created first so the list is empty rather than null when no changeover rule is loaded.
        // In that case changeLineMaxNum and changeLineType also remain null.
        mpsChangeLineModels = new ArrayList<>(16);
        DynamicObject changeLine = BusinessDataServiceHelper.loadSingleFromCache(changelineid, "mps_exchangerule");
        if (changeLine == null){
            return;
        }

        //最大换线次数/最大换线次数规则单位
        if (null == changeLine.get("changemaxtime"))
            changeLineMaxNum = null;
        else
            changeLineMaxNum = changeLine.getInt("changemaxtime");
        // The range unit is read even when the maximum count is empty.
        changeLineType = changeLine.getString("changemaxrange");

        DynamicObjectCollection changeLineEntrys = changeLine.getDynamicObjectCollection("entryentity");
        for (DynamicObject changeLineEntry : changeLineEntrys) {
            mpsChangeLineModels.add(new MpsChangeLineModel(changeLineEntry));
        }
    }

    //生产的子分录诊断
    private void mpsProductionScheduModelsMessage(DynamicObjectCollection dynamicObjectCollection) {
        // Both collections are rebuilt from the entry lines, replacing whatever the fields held
        // before.
        mpsProductionScheduModels = new ArrayList<>(16);
        matId = new HashSet<>(16);
        for (DynamicObject entry : dynamicObjectCollection) {
            // Every entry line is kept in the list, while only entries whose production type is
            // bd_material also add their production id to matId, without duplicates.
            MpsProductionScheduModel mpsProductionScheduModel = new MpsProductionScheduModel(entry);
            this.mpsProductionScheduModels.add(mpsProductionScheduModel);

            //生产类型为物料时记录物料id
            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype()))
                this.matId.add(mpsProductionScheduModel.getProductionid());
        }
    }

    //生产线id集合，通过已有的生产线id，在生产线集合中获取对象
    public MpsProductionLineModel getProduction(List<MpsProductionLineModel> productionLineModels, Long lineId) {
        // Linear search by production line id that ignores this instance's own fields. It returns
        // the first match in list order, or null when no model has that line id.
        for (MpsProductionLineModel mpsProductionLineModel : productionLineModels) {
            if (lineId.equals(mpsProductionLineModel.getProductionlineid()))
                return mpsProductionLineModel;
        }
        return null;
    }

    public Set<Long> getMatId() {
        return matId;
    }

    public void setMatId(Set<Long> matId) {
        this.matId = matId;
    }

    public List<MpsChangeLineModel> getMpsChangeLineModels() {
        return mpsChangeLineModels;
    }

    public void setMpsChangeLineModels(List<MpsChangeLineModel> mpsChangeLineModels) {
        this.mpsChangeLineModels = mpsChangeLineModels;
    }

    public List<MpsMutualModel> getMpsMutualModels() {
        return mpsMutualModels;
    }

    public void setMpsMutualModels(List<MpsMutualModel> mpsMutualModels) {
        this.mpsMutualModels = mpsMutualModels;
    }

    public List<MpsProductionScheduModel> getMpsProductionScheduModels() {
        return mpsProductionScheduModels;
    }

    public void setMpsProductionScheduModels(List<MpsProductionScheduModel> mpsProductionScheduModels) {
        this.mpsProductionScheduModels = mpsProductionScheduModels;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatorgid() {
        return creatorgid;
    }

    public void setCreatorgid(long creatorgid) {
        this.creatorgid = creatorgid;
    }

    public long getProductionlineid() {
        return productionlineid;
    }

    public void setProductionlineid(long productionlineid) {
        this.productionlineid = productionlineid;
    }

    public String getProductiontype() {
        return productiontype;
    }

    public void setProductiontype(String productiontype) {
        this.productiontype = productiontype;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public void setCapacityType(String capacityType) {
        this.capacityType = capacityType;
    }

    public String getSchedutype() {
        return schedutype;
    }

    public void setSchedutype(String schedutype) {
        this.schedutype = schedutype;
    }

    public long getDemandpriority() {
        return demandpriority;
    }

    public void setDemandpriority(long demandpriority) {
        this.demandpriority = demandpriority;
    }

    public long getShift() {
        return shift;
    }

    public void setShift(long shift) {
        this.shift = shift;
    }

    public BigDecimal getCapacityutilization() {
        return capacityutilization;
    }

    public void setCapacityutilization(BigDecimal capacityutilization) {
        this.capacityutilization = capacityutilization;
    }

    public BigDecimal getProductionutilization() {
        return productionutilization;
    }

    public void setProductionutilization(BigDecimal productionutilization) {
        this.productionutilization = productionutilization;
    }

    public long getChangelineid() {
        return changelineid;
    }

    public void setChangelineid(long changelineid) {
        this.changelineid = changelineid;
    }

    public long getMutualid() {
        return mutualid;
    }

    public void setMutualid(long mutualid) {
        this.mutualid = mutualid;
    }

    /**
     * Null when the changeover rule leaves the maximum empty or no changeover rule was loaded.
     */
    public Integer getChangeLineMaxNum() {
        return changeLineMaxNum;
    }

    /**
     * Takes a primitive int, so it cannot put the value back to null.
     */
    public void setChangeLineMaxNum(int changeLineMaxNum) {
        this.changeLineMaxNum = changeLineMaxNum;
    }

    public String getChangeLineType() {
        return changeLineType;
    }

    public void setChangeLineType(String changeLineType) {
        this.changeLineType = changeLineType;
    }

    public BigDecimal getTotalCapa() {
        return totalCapa;
    }

    public void setTotalCapa(BigDecimal totalCapa) {
        this.totalCapa = totalCapa;
    }

    public Integer getWorkDayNum() {
        return workDayNum;
    }

    public void setWorkDayNum(Integer workDayNum) {
        this.workDayNum = workDayNum;
    }

    public int getCurrentChangeLineNum() {
        return currentChangeLineNum;
    }

    public void setCurrentChangeLineNum(int currentChangeLineNum) {
        this.currentChangeLineNum = currentChangeLineNum;
    }

    public String getProductionLineiNumber() {
        return productionLineiNumber;
    }

    public void setProductionLineiNumber(String productionLineiNumber) {
        this.productionLineiNumber = productionLineiNumber;
    }
}
